/*
 * Shows one lyric line at a time in a text view: the line slides up into place and is filled left
 * to right in an accent color. setLyric loads a LyricInfo and can seek, and startScrolling and
 * stopScrolling switch advancing on and off. Two paths move the highlight. A worker thread started
 * in the constructor adds one pixel every frameDelay ms for lyrics whose parsed flag is false.
 * syncToProgress, fed with playback positions, places the highlight for parsed lyrics. Both share
 * the volatile line and highlight fields, switch lines through loadCurrentLine, and request
 * redraws that onDraw renders.
 */
package com.calnerel.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.calnerel.entity.LyricInfo;
import com.calnerel.entity.TimeSegment;
import com.calnerel.main.PlayerState;
import com.minyue.chinapopsongs.R;

import java.util.List;

public class LyricOkView extends AppCompatTextView implements
        Runnable {

    private final Paint paint;
    /**
     * Static, so each new instance overwrites it with its own text size, and every instance draws
     * with the latest value.
     */
    public static float textSize = 25f;
    /**
     * Starting Y of the outgoing line in the fade.
     */
    private float baseY = 0f;
    Context context;
    int densityDpi;
    private long startTime = 0;
    private int offset = 0;
    private boolean initialDelay;
    private int delayCounter;
    /**
     * Index into lines of the line being played; loadCurrentLine reads it.
     */
    private volatile int lineIndex = 0;
    private volatile boolean playing = false;
    private boolean touching = false;
    private boolean fadingPrevious;
    private boolean scrollable=false;
    private volatile boolean stopped = false;
    /**
     * Fallback height before layout; it is also the bottom of the highlight clip.
     */
    private int viewHeight = 70;
    private volatile List<TimeSegment> lines;
    /**
     * Milliseconds per worker tick, recomputed per line by loadCurrentLine.
     */
    private int frameDelay = 100;
    private int lineWidth=0;
    private float drawX=0f;
    private long lineDuration=0;
    private int scrollRemaining=0;
    /**
     * Pixels of the current line drawn in the accent color, counted from drawX.
     */
    private volatile float highlightWidth=0f;
    /**
     * 1 while scrolling is on and 0 otherwise; both advancing paths require 1.
     */
    private volatile int playState=0;
    private volatile TimeSegment currentLine;
    private TimeSegment previousLine;
    private float currentY=0f;
    private float previousY=0f;
    private volatile LyricInfo curLyric = null;
    private Thread thread = null;
    private final int padding = 2;
    PlayerState appState =  PlayerState.getInstance();
	
    public LyricOkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = this.getTextSize();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        baseY = getGravity();
        this.context=context;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double width = metrics.widthPixels;
        double height = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        // screen diagonal in inches
        double diag = Math.sqrt((width*width + height*height))/densityDpi;
        appState.screenInches = diag;
        
        // The thread starts immediately and loops until stopped is true, which it becomes when
        // the view leaves its window.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopped = true;
        super.onDetachedFromWindow();
    }

    public void onDraw(Canvas canvas) {
        canvas.drawColor(855638016);
        paint.setColor(Color.WHITE);
        // The placeholder text shows only when there are no lines and appState.isLogged is false.
        // Without a current line, nothing more is drawn.
        if((lines==null || lines.size()<1) && !appState.isLogged) {
            canvas.drawText(context.getResources().getString(R.string.nolrc),drawX,baseY+ verticalOffset, paint);
        }
        if(currentLine==null) return;
        paint.setTextSize(textSize);

        // While touching, the current line is drawn at full alpha where it stands, with no
        // highlight, fade or slide.
        if(touching) {
            paint.setAlpha(0xFF);
            canvas.drawText(currentLine.getTitle(),drawX,currentY+ verticalOffset, paint);
        }
        else {
            // The outgoing line moves up 10 px per draw until previousY drops below -5, which ends
            // the fade.
            if(animated && fadingPrevious && previousLine!=null) {
                paint.setAlpha(0x00);
                previousY -= 10;
                canvas.drawText(previousLine.getTitle(),drawX,previousY+ verticalOffset, paint);
                if(previousY<-5)
                    fadingPrevious = false;
            }

            paint.setAlpha(0xFF);
            canvas.drawText(currentLine.getTitle(),drawX,currentY+ verticalOffset, paint);
            paint.setARGB(255, 0, 236, 187);
            // The clip limits this second, accent-colored pass to the first highlightWidth pixels,
            // so the line appears filled left to right. The clip holds to the end of this draw.
            canvas.clipRect(drawX, 0, highlightWidth+drawX, viewHeight);
            canvas.drawText(currentLine.getTitle(),drawX,currentY+ verticalOffset, paint);
            // currentY starts at the view height in loadCurrentLine and rises 10 px per draw to a
            // rest of getGravity()*densityDpi/240. For example, 120 reaches a rest of 40 in 8
            // draws; without animation it snaps there.
            if (animated && currentY > getGravity()*densityDpi/240)
                currentY -= 10;
            else
                currentY = getGravity()*densityDpi/240;
        }
    }

    public void run() {
        while (!stopped) {
            // The thread only advances lyrics not marked parsed. Parsed ones move through
            // syncToProgress.
            if (!(curLyric == null)
                    && !curLyric.isParsed() && playing) {
                try {
                    if (playState == 1 && currentLine!=null) {
                        // Holds the highlight until delayCounter*frameDelay reaches the first
                        // line's start. With frameDelay 100 and a start of 3000, that takes about
                        // 30 ticks.
                        if(initialDelay) {
                            if (delayCounter*frameDelay >= currentLine.getStartTime()) {
                                initialDelay = false;
                                delayCounter = 0;
                            }
                            delayCounter++;
                        }
                        else if (highlightWidth < lineWidth) {
                            // One pixel per tick. frameDelay was sized so the whole width fills in
                            // about the line's duration.
                            highlightWidth++;
                            // Once the highlight comes within two text sizes of the right edge,
                            // the line shifts left by the overflow plus one text size, 2 px per
                            // tick. For lineWidth 900, width 600 and textSize 40, that is 340 px
                            // over 170 ticks.
                            if(scrollable && highlightWidth + (textSize*2) >= this.getWidth()) {
                                scrollRemaining = (int) (lineWidth - this.getWidth() + textSize);
                                scrollable = false;
                            }
                            if(scrollRemaining>0) {
                                drawX -= 2;
                                scrollRemaining -= 2;
                                if(scrollRemaining<=0)scrollRemaining=0;
                            }
                        }
                        else {
                            // The line is fully highlighted, so the view moves on to the next
                            // line, if any.
                            fadingPrevious = true;
                            lineIndex++;
                            if (lines != null && lineIndex < lines.size())
                            {
                                highlightWidth = 0;
                                loadCurrentLine();
                            }
                        }
                    }
                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // postInvalidate, because this runs off the UI thread.
                this.postInvalidate();
            } else {
                // Nothing to advance: wait 100 ms instead of spinning.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Places the highlight from a playback position, in the same units as the line times. Each
     * call moves at most one line forward, so a jump of several lines catches up over later calls.
     */
    public void syncToProgress(int progress)
    {
        if (lines==null || lines.size()<1) return;
        if (!stopped && !(curLyric == null)
                && curLyric.isParsed() && playing) {
            try {
                if (playState == 1 && currentLine!=null && progress!=0) {
                    long startTime = currentLine.getStartTime();
                    long endTime = currentLine.getEndTime();
                    long totalTime = curLyric.getDuration();

                    // The last line may have no end time; the lyric's total duration stands in for
                    // it.
                    if(endTime == 0 && lineIndex == lines.size()-1)
                        endTime = totalTime;

                    // A position exactly at the line's start restarts that line with no highlight.
                    if (startTime==progress) {
                        highlightWidth = 0f;
                        loadCurrentLine();
                        return;
                    }
                    else if(startTime<progress && progress <=endTime)
                    {
                        if(initialDelay) {
                            // startTime was read from currentLine, so this test passes and the
                            // wait ends at the first position inside the line.
                            if (startTime >= currentLine.getStartTime()) {
                                initialDelay = false;
                                delayCounter = 0;
                            }
                            delayCounter++;
                        }
                        else if (highlightWidth < lineWidth) {
                            // The highlight width is proportional to elapsed time. For a start of
                            // 10000, lineDuration 4000, progress 11000 and lineWidth 400, that
                            // gives 100 px.
                            highlightWidth = (float)(progress-startTime)/(float)lineDuration*lineWidth;
                            if(scrollable && highlightWidth + (textSize*2) >= this.getWidth()) {
                                scrollRemaining = (int) (lineWidth - this.getWidth() + textSize);
                                scrollable = false;
                            }
                            if(scrollRemaining>0) {
                                drawX -= 2;
                                scrollRemaining -= 2;
                                if(scrollRemaining<=0)scrollRemaining=0;
                            }
                        }
                        else {
                            fadingPrevious = true;
                            lineIndex++;
                            if (lines != null && lineIndex < lines.size())
                            {
                                highlightWidth = 0;
                                loadCurrentLine();
                            }
                        }
                    }
                    else if(progress>endTime)
                    {
                        if(lines==null) return;
                        if (lineIndex == lines.size()-1)
                        {
                            // The last line stays as it is, unless a drag put another one on show.
                            if (currentLine != lines.get(lineIndex)) loadCurrentLine();
                        }
                        else {
                            lineIndex++;
                            if (lineIndex < lines.size())
                            {
                                highlightWidth = 0;
                                loadCurrentLine();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // invalidate rather than postInvalidate, so callers must be on the UI thread.
            this.invalidate();
        }
    }

    public void setLyric(LyricInfo lyric, java.lang.Long startPosition) {
        // playing is false while the fields are replaced and true again afterwards, so run and
        // syncToProgress see it off during the swap.
        playing = false;
        highlightWidth=0;
        lineIndex = 0;
        // Before layout the height is 0, so 70 is used instead.
        if(getHeight()==0)
            viewHeight = 70;
        else
            viewHeight = getHeight();
        curLyric = lyric;
        if (curLyric != null) {
            lines = lyric.getLines();
            if (lines != null && lines.size() > 0) {
                currentLine = lines.get(0);
                loadCurrentLine();
            }
            else
            {
                lines = null;
                currentLine = null;
            }
        } else {
            lines = null;
            currentLine = null;
        }
        playing = true;
        if (startPosition!=null) {
            seekToTime(startPosition);
        }
    }
    
    private boolean animated = true;
    private float verticalOffset=0;
    
    public void setAnim(boolean animated) {
    	this.animated = animated;
    }

    /**
     * Assumes lines are sorted by start time. Picks the line starting exactly at time, otherwise
     * the last line starting before it, which is the last line once time is past every start.
     * That line is loaded, with no highlight yet, only when it is not the one shown, so a tick
     * within a line leaves its slide-in and highlight running.
     */
    public void seekToTime(long time)
    {
        if(lines==null || lines.size()<1) return;

        initialDelay = false;

        int lineIdx = 0;
        for (TimeSegment line:lines) {
            long startTime = line.getStartTime();
            if (startTime == time) {
                lineIndex = lineIdx;
                highlightWidth = 0f;
                loadCurrentLine();
                return;
            } else if(startTime > time) {
                break;
            }
            lineIdx ++;
        }
        int index = Math.max(lineIdx - 1, 0);
        if (currentLine != lines.get(index)) {
            lineIndex = index;
            highlightWidth = 0f;
            loadCurrentLine();
        }
        invalidate();
    }

    private void loadCurrentLine()
    {
        // An out-of-range lineIndex, such as one past the last line, leaves the shown line
        // unchanged.
        if (lineIndex < 0
                || lines == null || lines.size()<1 || lineIndex > lines.size() - 1)
            return;

        // The outgoing line fades from baseY.
        if (!(currentLine ==null)) {
            previousLine = currentLine;
            previousY = baseY;
        	fadingPrevious = true;
        }

        currentLine = lines.get(lineIndex);
        // With animation the new line enters from the bottom edge; otherwise it is placed at its
        // rest position.
        if (animated)
            currentY = this.getHeight();
        else
            currentY = getGravity()*densityDpi/240;

        // wait before highlighting when the first line does not start at zero
        if(lineIndex==0 && (currentLine).getStartTime()!=0)
            initialDelay = true;

        lineDuration = currentLine.getDuration();
        // A last line without a duration runs until the lyric ends, e.g. 184000 − 180000 = 4000.
        if(lineIndex == lines.size()-1 && lineDuration<=0)
            lineDuration = curLyric.getDuration()-currentLine.getStartTime();

        scrollRemaining = 0;

        Rect bounds = new Rect();
        paint.getTextBounds(currentLine.getTitle(),0,1,bounds);
        float width = paint.measureText(currentLine.getTitle());
        lineWidth = (int)width;
        drawX = this.getPaddingLeft();
        // Lines wider than the room right of the padding are marked to scroll once the highlight
        // nears the edge.
        if(lineWidth > this.getWidth()- drawX)
            scrollable = true;
        else
            scrollable = false;
        // The tick length makes one pixel per tick cover the line in its duration. For 4000 over
        // padding 0 and width 400, that is 10 ms per pixel.
        if (lineDuration>0) frameDelay = (int) (lineDuration/(drawX+width));
        else frameDelay = 100;
    }

    public void setTouch(boolean touch) {
        this.touching = touch;
    }

    public long skipLines(int index)
    {
        if(lines==null || lines.size()<1) return 0;
        if (lineIndex+index <= 0) {
            currentLine = lines.get(0);
            return 0;
        }
        if (lineIndex+index > lines.size()) {
            currentLine = lines.get(lines.size()-1);
            return currentLine.getStartTime();
        }
        currentLine = lines.get(lineIndex+index-1);
        return (int) currentLine.getStartTime();
    }

    public int getLrcHeight()
    {
        return viewHeight;
    }

    public void measureHeight()
    {
        viewHeight = getHeight();
    }

    /**
     * Turns on both flags that run and syncToProgress require, and takes the view height if none
     * is known yet.
     */
    public void startScrolling()
    {
        playing = true;
        playState = 1;
        if(viewHeight==0) viewHeight = getHeight();
    }

    /**
     * Stops advancing but keeps the current line and highlight, so startScrolling resumes from
     * there.
     */
    public void stopScrolling()
    {
        playing = false;
        playState = 0;
    }
}
