// Stand-in for Facebook Audience Network's Ad (shrunk name).
package com.facebook.ads;

public interface a_2 {
}
