/*
 * Print data that writes its own commands into a job; PageEncoder uses it this way.
 */
package garnovex.core.printer;

import garnovex.core.protocol.CommandPackage;

/**
 * Print data that is not a bitmap: it adds its own commands to a job.
 */
public interface PrintContent {
    void addTo(CommandPackage.Job job);
}
