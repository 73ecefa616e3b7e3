/*
 * Turns LRC-style lyric text into time-ordered TimeSegment lists from three sources: a matching
 * service, an HTTP download and a local file. Each source sends its lines through parseLyricLine,
 * which finds every bracketed tag, converts it with parseTimestamp and adds one segment per valid
 * tag. The caller then sorts by start time and sets each segment's end to 1 ms before the next
 * one's start. Raw text and side records are also put into the shared PlayerState singleton and
 * written to the app directory through AppHelper. Only the service path sets the last segment's
 * end and appends a closing segment.
 */
package com.calnerel.lyric;

import android.util.Log;

import com.calnerel.entity.TimeSegment;
import com.calnerel.main.AppExtend;
import com.calnerel.main.AppHelper;
import com.calnerel.main.PlayerState;
import com.calnerel.main.SystemUtils;
import com.calnerel.service.MatchLrcService;
import com.calnerel.util.CharsetDetector;
import com.minyue.chinapopsongs.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词工具类
 *
 */

public class LyricUtil {
	/**
	 * Captures the shortest text between '[' and the next ']' without the brackets, so
	 * "[00:02.32][01:10]x" yields "00:02.32" and then "01:10". Non-time tags also match and are
	 * dropped later when parseTimestamp returns -1.
	 */
	private static final Pattern TIME_TAG_PATTERN = Pattern.compile("(?<=\\[).*?(?=\\])");
    
    /**
     * 获取歌词内容
     */
    public static List<TimeSegment> fetchLyricsFromService(String app, String duration, String lrcList ) {
        List<TimeSegment> result = null;
        result = new ArrayList<TimeSegment>();
        MatchLrcService ml = new MatchLrcService();
        // The service returns escaped text, with line breaks as the two characters backslash and
        // n. That is why the split pattern matches a literal backslash followed by n rather than a
        // real newline.
        String lrcText = ml.matchLrc(app, duration, lrcList);
        if((lrcText != null) && (lrcText.length() != 0)) {
        	String[] words = lrcText.split("\\\\n");
        	for(int i=0; i< words.length; i++ )
        	{
        		String p = words[i];
        		// Removes literal "\r" escapes first and every remaining backslash after that. In
        		// the other order, stripping backslashes first would leave a stray 'r' on each
        		// line.
        		p = p.replace("\\r", ""); 
        		p = p.replace("\\", "");
        		// Lines containing "L@" are appended, comma-separated, to displayedLrcs and written
        		// out. They are never parsed as lyrics.
        		if(p.contains("L@"))
        		{
        			PlayerState.getInstance().displayedLrcs = String.format("%s,%s", PlayerState.getInstance().displayedLrcs, p.replace("L@", ""));
        			AppHelper.writeFileToAppDir(PlayerState.getInstance().displayedLrcs, "displayedLRCs");
        			continue;
        		}
        		// isLast is true only for the piece at index length-2, and only when there are at
        		// least 8 pieces (i > 5). For example, 10 pieces mark index 8.
        		parseLyricLine(p, result, "",  i > 5 && i == words.length - 2 );
        	}

        	//按时间排序
        	Collections.sort(result, new Comparator() {
        	
				public int compare(Object o1, Object o2) {
				
					return compareSegments((TimeSegment)o1, (TimeSegment)o2);
				}
			
				public int compareSegments(TimeSegment s, TimeSegment t) {
					return (int)(s.getStartTime() - t.getStartTime());
				}
			
			});
        
			// Each segment ends 1 ms before the next starts: starts 34590 and 40000 give the first
			// an end of 39999. The last ends five seconds before the track end: duration "200"
			// gives 195000.
			int nSize = result.size();
			for(int i = 0; i < nSize; i++) {
				TimeSegment next = null;
				if((i + 1) < nSize) {
					next = result.get(i + 1);
				}
				TimeSegment ts = result.get(i);
			
				if(next != null) {
					ts.setEndTime(next.getStartTime() - 1);
				}else {
					// duration is whole seconds as a decimal string. A non-numeric value makes
					// Long.parseLong throw NumberFormatException out of this method.
					ts.setEndTime((Long.parseLong(duration) - 5) * 1000);
				}
			}

        	// Appends a closing segment over the final five seconds, e.g. 195000 to 200000 for
        	// duration "200". The localized title needs the application context, so it is skipped
        	// while that is still null.
        	if(AppExtend.appContext != null)
        	{
        		TimeSegment ts = new TimeSegment();
        		ts.setStartTime((Long.parseLong(duration) - 5) * 1000);
        		ts.setEndTime(Long.parseLong(duration) * 1000);
        		ts.setTitle(SystemUtils.getLocalizedString(R.string.ThanksFor, AppExtend.appContext));
        		result.add(ts);
        	
        	}
        }
        // Returns an empty list, not null, when the service gives null or empty text.
        return result;
    }
   
    /**
     * Downloads the lyric from server + "Product/app/" + productid + "/lrc" + user suffix + "/" +
     * fileName. Any status other than 200, or any exception, leaves an empty or partial list.
     */
    public static List<TimeSegment> downloadLyrics(String fileName, String title, String productid) {
        String lyricUrl = "";
        
        List<TimeSegment> result = null;
        result = new ArrayList<TimeSegment>();
        try {
        
        	
        	// The server base URL is joined directly to "Product/app/", so it has to end with '/'.
        	String server = PlayerState.getInstance().server.getServerURL();
        	// Product ids that contain "news", in any letter case, use a fixed alternate server
        	// instead.
        	if(productid.toLowerCase().contains("news"))
        		server = "http://starlight.example/";

			// For example, productid "p1" and fileName "a.lrc" give server +
			// "Product/app/p1/lrcS/a.lrc", where S is the user suffix.
			lyricUrl = String.format("%sProduct/app/%s/lrc%s/%s", server, productid, AppHelper.getValidUserSuffix(), fileName);  
            Log.i("LyricUtil2", lyricUrl);
			URL url = new URL(lyricUrl);
			  
			// constructing url object

			HttpURLConnection client = (HttpURLConnection)url.openConnection();
			client.setRequestProperty("User-agent", "  Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
			client.connect();
			  
			if(client.getResponseCode()==200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
				String line=null;
				StringBuilder b = new StringBuilder();
				while ((line = reader.readLine())!= null){
					// Each line is parsed trimmed, while the raw text is also collected. An empty
					// line is collected as "\n\n". The collected text goes to rawLyric and to a
					// file named fileName.
					parseLyricLine(line.trim(), result,title,false);
					if (line.isEmpty()) {
						b.append("\n\n");
					}else {
						b.append(line+"\n");
					}
				}
				reader.close();
				
				String rawLyric = b.toString();
	    		// rawLyric is overwritten on every successful download. The file loader, by
	    		// contrast, keeps it only for short results.
	    		PlayerState.getInstance().rawLyric = rawLyric;
	    		
	    		AppHelper.writeFileToAppDir(rawLyric, fileName);

				//按时间排序
				Collections.sort(result, new Comparator() {
        	
					public int compare(Object o1, Object o2) {
				
						return compareSegments((TimeSegment)o1, (TimeSegment)o2);
					}
			
					public int compareSegments(TimeSegment s, TimeSegment t) {
						return (int)(s.getStartTime() - t.getStartTime());
					}
			
				});
        
				// The last segment's end time is not set here, unlike in fetchLyricsFromService.
				int nSize = result.size();
				for(int i = 0; i < nSize; i++) {
					TimeSegment next = null;
					if((i + 1) < nSize) {
						next = result.get(i + 1);
					}
					TimeSegment ts = result.get(i);
					if(next != null) {
						ts.setEndTime(next.getStartTime() - 1);
					}
				}
				return result;
			}
        }
        catch (MalformedURLException e) {
        	com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        catch (IOException e) {
        	com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        catch (Exception e) {
        
        }
        
        return result;
    }

    /**
     * A missing file returns an empty list. The charset is detected from the file before decoding.
     * The raw text is kept in rawLyric only when fewer than 3 segments were parsed.
     */
    public static List<TimeSegment> loadLyricsFromFile(String lrcPath, String title) {

        // An empty list, not null, is returned for a missing file.
        List<TimeSegment> result = new ArrayList<TimeSegment>();
        File lrcFile = new File(lrcPath);
        if(!lrcFile.exists())
        	return result;
        try {
	        FileInputStream inputStream = new FileInputStream(lrcFile);
	        String charSetName = CharsetDetector.detectEncoding(lrcPath);



	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charSetName));
	        String line="";
	        StringBuilder b = new StringBuilder();
	        while ((line = reader.readLine()) != null){
	        	parseLyricLine(line.trim(), result, title,false);
	        	// Lines are collected trimmed here, whereas downloadLyrics keeps them untrimmed.
	        	b.append(line.trim()+"\n");
	        }
	        reader.close();
	        
	        if(result.size() < 3)
	        {
	        	PlayerState.getInstance().rawLyric = b.toString();
	        }
	        
            //按时间排序
            Collections.sort(result, new Comparator() {
            	
    			public int compare(Object o1, Object o2) {
    				
    				return compareSegments((TimeSegment)o1, (TimeSegment)o2);
    			}
    			
    			public int compareSegments(TimeSegment s, TimeSegment t) {
    				return (int)(s.getStartTime() - t.getStartTime());
    			}
    			
    		});
    		// As in downloadLyrics, the last segment's end time is left unset.
    		int nSize = result.size();
    		for(int i = 0; i < nSize; i++) {
    			TimeSegment next = null;
    			if((i + 1) < nSize) {
    				next = result.get(i + 1);
    			}
    			TimeSegment ts = result.get(i);

    			
    			if(next != null) {
    				ts.setEndTime(next.getStartTime() - 1);
    			}
    		}
        } catch (IOException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return result;
    }
    
    /**
     * 解析歌词时间
     * 歌词内容格式如下：
     * [00:02.32]陈奕迅
     * [00:03.43]好久不见
     * @param line
     * @param list
     */
    private static void parseLyricLine(String line, List<TimeSegment> list, String title, boolean isLast) {
        // 有可能一行中包含多个Lyric时间，如
        // [00:43.59][00:51.46]原谅我这一生不羁放纵爱自由
        if (line.equals("")) {
            return;
        }
        Matcher matcher = TIME_TAG_PATTERN.matcher(line);  
        int lastIndex = -1;		// 最近一次时间开始位置
        int lastLen = -1;			// 最近一次时间长度
        List<String> times = new ArrayList<String>();
        while (matcher.find()) {
            String curStr = matcher.group();

            // The tag is found by its first occurrence, so a repeated identical tag on one line
            // resolves to the earlier position.
            int start = line.indexOf("[" + curStr + "]");
            // Text lies between two tags when the gap is larger than the previous tag's length
            // plus its two brackets. For "[00:01]a[00:02]b", start 8 is greater than 0 + 5 + 2 =
            // 7, so "a" is given to the pending time 00:01.
            if (lastIndex != -1 && start - lastIndex > lastLen + 2) {
                // 两个时间之间有歌词内容
                String value = line.substring(lastIndex + lastLen + 2, start);
                for (String time : times) {
                    long timestamp = parseTimestamp(time);
                    if (timestamp != -1) {
                        list.add(new TimeSegment(value, timestamp));
                    }
                }
                times.clear();
            }
            // Adjacent tags with no text between them collect here, so they all share the next
            // text that is found.
            times.add(curStr);
            lastLen = curStr.length();
            lastIndex = start;
        }
        // A line with no bracketed tag adds nothing.
        if (times.isEmpty()) {
            return;
        }
        try {
        	String value = null;
        	
            // The trailing text starts just after the last tag's closing bracket, clamped to the
            // line length. For "[00:43.59][00:51.46]text", 10 + 8 + 2 = 20, so both times get
            // "text".
            value = line.substring(lastIndex + lastLen + 2 > line.length() ? line.length() : lastIndex + lastLen + 2);

        	for (String time : times) {
        		long timestamp = parseTimestamp(time);
        		//不能有空词
        		if(value.equals("") && timestamp==-1 )
        		{
        			return;
        		}

        		// Real text, or any tag at or before 35000 ms, is kept as is, and an empty text
        		// there becomes the placeholder only if the time is valid. After 35 s, empty or
        		// placeholder text goes to the else branch.
        		if((!value.equals("") && !value.equals("●●●●●●")) || timestamp <= 35000)
        		{
        			if( value.equals(""))
        				if( timestamp != -1)
        					value = "●●●●●●";
        		}
        		else
        		{
    				// 空行或占位行在35秒之后替换为提示语
    				Random r = new Random();
    				ArrayList<Object> messages = new ArrayList<Object>();
    				messages.add("* 去五星鼓励一下吧 *");
    				messages.add("* Starlight Player *");
        			// messages has 2 entries, so r.nextInt returns 0 or 1 and this test passes.
        			// One of the two messages is then drawn at random.
        			if(r.nextInt(messages.size()) < 2 || isLast )
        			{
        				value = messages.get(r.nextInt(messages.size())).toString();
        			}
        			else
        				value = "●●●●●●";
        		}
        		
                
        		// Tags that do not parse as times are dropped here. For example, "ar:name" splits
        		// into two parts whose parseInt fails, giving -1.
        		if (timestamp != -1) {
        			// Both spellings of the end marker become the same closing message.
        			value = value.replace("---END---", "* 谢谢欣赏星光播放器！*");
            		value = value.replace("---EDN---", "* 谢谢欣赏星光播放器！*");
        			list.add(new TimeSegment(value, timestamp));
        		}

        	}
        	
        }catch (Exception e) {
        	// An exception ends processing of this line, and segments already added stay in the
        	// list.
        	Log.e("LyricUtil2:", e.toString());
		}
    }
    
    /**
     * 解析时间。
     * 将 以下三种格式的时间字符串转化为时间戳（单位：毫秒）
     *     [00:34.59]  -->  34590
     *     [02:05]     -->  125000
     *     [24:09.348] -->  1449340
     * @param timeStr
     * @return
     */
    public static long parseTimestamp(String timeStr) {
        // Splits on ':' or '.'. Two digits after the dot are hundredths (59 -> 590 ms). Three
        // digits are cut to hundredths (348 -> 340, 050 -> 50). One digit counts as hundredths
        // (5 -> 50).
        // Seconds must be 0-59, and -1 marks any invalid input.
        String[] timeParts = timeStr.split("\\:|\\.");
        // A string with no ':' or '.', such as "intro", gives one part and is rejected.
        if (timeParts.length < 2) {
            return -1;
        }
        if (timeParts.length == 2) {
            // 02:05
            try {
                int min = Integer.parseInt(timeParts[0]);
                int sec = Integer.parseInt(timeParts[1]);
                if (min < 0 || sec < 0 || sec >= 60) {
                    throw new RuntimeException("数字不合法!");
                }
                return (min * 60 + sec) * 1000L;
            } catch (Exception ignore) {
                return -1;
            }
        } else if (timeParts.length == 3) {
            // 24:09.348 或  00:34.59
            try {
                int min = Integer.parseInt(timeParts[0]);
                int sec = Integer.parseInt(timeParts[1]);
                int mil = Integer.parseInt(timeParts[2]);
                if (min < 0 || sec < 0 || sec >= 60 || mil < 0 || mil > 999) {
                    throw new RuntimeException("数字不合法!");
                }
                return (min * 60 + sec) * 1000L + (timeParts[2].length() > 2 ? mil / 10 : mil) * 10;
            } catch (Exception ignore) {
                return -1;
            }
        }
        // More than three parts, such as "1:02:03.45", also give -1.
        return -1;
    }
    
}
