/*
 * Burns captions into a video with FFmpeg. The constructor stores one label pair (title, text) per
 * timestamp. createVideo builds a single drawtext filter chain from them, names the output after
 * the input, and runs FFmpeg on the AsyncTask thread pool, reporting the exit status through the
 * listener. Each title shows from its timestamp until the next one, or until the final timestamp
 * for the last label, with the text wrapped into lines below it.
 */
package com.syvoto.VirtualRAO;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoUtils {

    /**
     * Texts longer than this are split at spaces into lines of at most this many characters.
     */
    static final int MAX_CHAR_LINE = 40;
    /**
     * The format arguments are the font size and the distance from the bottom edge. y=main_h-%d
     * places the text that many pixels above the bottom, centred horizontally with a black
     * outline.
     */
    static final String fixedStyle = "drawtext=fontsize=%d:y=main_h-%d:x=main_w/2-text_w/2:fontcolor=White:fontfile='/system/fonts/Roboto-Regular.ttf':borderw=2:bordercolor=black";

    private String inputFile;
    private ArrayList<ArrayList<String>> labels;
    private ArrayList<Long> timestamps;
    private Long finalTimestamp;

    private VideoUtilsListener listener;

    public VideoUtils(String _inputFile, ArrayList<ArrayList<String>> _labels, ArrayList<Long> _timestamps, Long _finalTimestamp) {
        inputFile = _inputFile;
        labels = _labels;
        timestamps = _timestamps;
        finalTimestamp = _finalTimestamp;
    }

    /**
     * Returns a filter graph string, not a file. It has [in], then for each label one drawtext for
     * the title and one per wrapped text line, joined by commas, then [out]. All filters of one
     * label share the same enable window.
     */
    private String createSubtitleFile() {
        StringBuilder output = new StringBuilder();
        output.append("[in]");

        if (labels.size() > 0) {
            for (int i=0 ; i<labels.size() ; i++) {

                ArrayList<String> labelpair = labels.get(i);

                if (i > 0) {
                    output.append(", ");
                }

                int fontSize = 28;
                int height = 160;

                String style = String.format(Locale.US, fixedStyle, fontSize, height);
                output.append(style);

                String label = labelpair.get(0);
                // FFmpeg reads the text twice: ' and : are escaped for the drawtext options, then
                // each ' becomes '\'' (close the quote, add an escaped quote, reopen) for the filter
                // graph, so titles keep their apostrophes.
                output.append(":text='" + label.replace("'", "\\'").replace(":", "\\:").replace("'", "'\\''")  + "'");

                long startTimestamp = timestamps.get(i);
                long endTimestamp;

                // With timestamps [0, 2500] and finalTimestamp 6000, the first label gets
                // between(t,0.0,2.5) and the second between(t,2.5,6.0). timestamps has to hold at
                // least as many entries as labels.
                if (i != labels.size() - 1) {
                    endTimestamp = timestamps.get(i+1);
                } else {
                    endTimestamp = finalTimestamp;
                }

                String startTimeString = convertMillisecondToSecondsString(startTimestamp);
                String endTimeString = convertMillisecondToSecondsString(endTimestamp);

                output.append(":enable='between(t," + startTimeString + "," + endTimeString + ")'");

                String dataToShow = labelpair.get(1);
                ArrayList<String> lines = generateTextLines(dataToShow);
                addCommandForLines(output, lines, startTimeString, endTimeString);
            }
        }

        output.append("[out]");

        return output.toString();
    }

    /**
     * Inputs of at most 40 characters come back as one line. Longer ones are filled greedily: a
     * word that would push the line past 40 closes it and is retried on a new line. A single word
     * longer than 40 becomes its own over-long line, since an empty line always takes the next
     * word. Example: ten 4-letter words (49 characters) give a line of 8 words (39 characters) and
     * a line of 2.
     */
    private ArrayList<String> generateTextLines(String input) {

        ArrayList<String> output = new ArrayList<String>();

        if (input.length() > MAX_CHAR_LINE) {

            String words[] = input.split(" ");
            StringBuilder line = new StringBuilder();
            int i = 0;

            while (i < words.length) {
                if (line.length() == 0) {
                    line.append(words[i]);
                    i++;
                } else {
                    String word = " " + words[i];
                    if (line.length() + word.length() > MAX_CHAR_LINE) {
                        output.add(line.toString());
                        line = new StringBuilder();
                    } else {
                        line.append(word);
                        i++;
                    }
                }
            }
            if (line.length() > 0) {
                output.add(line.toString());
            }
        } else {
            output = new ArrayList<String>(Arrays.asList(input));
        }

        return output;
    }

    /**
     * Lines start at y=120 (five times the font size) above the bottom, and each next line sits 28
     * pixels lower. Three lines sit at 120, 92 and 64, so the title at 160 stays above them.
     */
    private void addCommandForLines(StringBuilder output, ArrayList<String> lines, String startTime, String endTime) {

        int fontSize = 24;
        int y = fontSize * 5;

        for (int i=0 ; i<lines.size() ; i++) {
            output.append(", ");

            String style = String.format(Locale.US, fixedStyle, fontSize, y);
            output.append(style);

            String line = lines.get(i);
            // Text lines drop apostrophes, where titles escape them; colons are still escaped for
            // drawtext.
            line = line.replace("'", "");
            output.append(":text='" + line.replace(":", "\\:") + "'");
            output.append(":enable='between(t," + startTime + "," + endTime + ")'");

            y -= 28;
        }
    }

    public void setVideoUtilsListener(VideoUtilsListener _listener) {
        listener = _listener;
    }

    /**
     * Formats milliseconds as decimal seconds for between(): 2500 gives "2.5" and 0 gives "0.0".
     */
    private String convertMillisecondToSecondsString(long duration) {
        return String.valueOf((double)duration / 1000.0);
    }

    private String convertMillisecondToString(long duration) {
        return String.format(Locale.US, "00:%02d:%02d,%03d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)),
                duration - TimeUnit.MINUTES.toMillis(TimeUnit.MILLISECONDS.toMinutes(duration)) -
                        TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
    }

    /**
     * Writes the output to the app data directory, named after the input's base name with
     * _sub.mp4. clip.mov becomes clip_sub.mp4, and a name with no dot becomes output_sub.mp4. The
     * -y flag overwrites an earlier result.
     */
    public void createVideo(Context context) {

        String subtitles = createSubtitleFile();

        String applicationCache = context.getApplicationInfo().dataDir;

        String slash = File.separator;

        Uri uri = Uri.parse(inputFile);
        if (uri == null) {
            listener.onFailure();
            return;
        }
        File videoFile = new File(uri.getPath());

        String baseName = videoFile.getName();
        int dotLast = baseName.lastIndexOf(".");
        String outputName = "output_sub.mp4";
        if (dotLast != -1)
            outputName = baseName.substring(0, dotLast) + "_sub.mp4";

        String outputPath = applicationCache + File.separator + outputName;

        final String[] ffmpegCommands = {
                "-y",
                "-i", videoFile.getAbsolutePath(),
                "-preset", "ultrafast", // tinker with this for speed/compression trade-offs (default is "medium")
                "-vf", subtitles,
                outputPath
        };

        // FFmpeg runs off the calling thread. The listener fires on that pool thread, and a return
        // code of 0 counts as success.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int returnCode = FFmpeg.execute(ffmpegCommands);
                if (returnCode == 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        });
    }
}
