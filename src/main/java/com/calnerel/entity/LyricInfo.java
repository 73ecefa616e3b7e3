/*
 * Serializable holder for a song's timed lyric lines, their total duration, a title and a parsed
 * flag.
 */
package com.calnerel.entity;

import java.io.Serializable;
import java.util.List;

public class LyricInfo implements Serializable{
	private long duration;
	private List<TimeSegment> lines;
	/**
	 * LyricLoader.loadLyric sets this even when no lines were found; LyricOkView's worker thread
	 * animates only lyrics where it is false.
	 */
	private boolean isParsed;
	private String title;
	
	
	
	public void setTitle(String title) {
		this.title = title;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<TimeSegment> getLines() {
		return lines;
	}

	public void setLines(List<TimeSegment> lines) {
		this.lines = lines;
	}

	public boolean isParsed() {
		return isParsed;
	}

	public void setParsed(boolean isParsed) {
		this.isParsed = isParsed;
	}

}
