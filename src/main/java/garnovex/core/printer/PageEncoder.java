/*
 * Wraps one PrintContent: each build makes a new empty job and lets the content add its commands,
 * so two builds give two separate jobs. The options are not kept.
 */
package garnovex.core.printer;

import android.os.Bundle;

import garnovex.core.protocol.CommandPackage;

/**
 * Builds the job of a PrintContent. The content encodes itself, so the print options add nothing.
 */
final class PageEncoder {
    private final PrintContent content;

    PageEncoder(PrintContent content, Bundle options) {
        this.content = content;
    }

    CommandPackage.Job build() {
        CommandPackage.Job job = new CommandPackage.Job();
        content.addTo(job);
        return job;
    }
}
