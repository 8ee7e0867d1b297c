// Stand-in for the platform class kd.bos.entity.plugin.ImportLogger: the import log of one import run.
package kd.bos.entity.plugin;

public class ImportLogger {
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
