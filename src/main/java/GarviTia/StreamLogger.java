/*
 * Formats one tab-separated log line per entry and writes it to a LogOutputs, filtered by that
 * output's level.
 */
package GarviTia;

/**
 * Writes entries to a log output, one line each: local time, level, header and body, tab
 * separated. Entries above the output's level are dropped.
 */
public class StreamLogger {
    private final LogOutputs output;

    public StreamLogger(LogOutputs output) {
        this.output = output;
    }

    public void log(int level, String header, String body) {
        // A null output drops every entry; against an output level of 2, level 3 is dropped and
        // level 2 or lower is written.
        if (output == null || level > output.level) return;
        StringBuilder sb = new StringBuilder(TimeStamper.now("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        sb.append('\t').append(level).append('\t');
        // A null or empty header leaves its column out, so such lines have one field fewer.
        if (header != null && header.length() > 0) sb.append(header).append('\t');
        sb.append(body).append(System.lineSeparator());
        output.write(sb.toString());
    }
}
