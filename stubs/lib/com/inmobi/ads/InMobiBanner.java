// Stand-in for InMobi's InMobiBanner: never made, never has an ad.
package com.inmobi.ads;

public class InMobiBanner {
}
