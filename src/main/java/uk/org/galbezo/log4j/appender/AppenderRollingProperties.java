package uk.org.galbezo.log4j.appender;

/**
 * The rolling options of one appender: the size limit, and the date pattern that names a period.
 */
final class AppenderRollingProperties {

    /**
     * 10 × 1024 × 1024 = 10485760 bytes.
     */
    private long maxFileSize = 10L * 1024 * 1024;

    /**
     * With this pattern the formatted period changes once a day, so files roll daily.
     */
    private String datePattern = "yyyy-MM-dd";

    long getMaxFileSize() {
        return maxFileSize;
    }

    void setMaxFileSize(final long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    String getDatePattern() {
        return datePattern;
    }

    void setDatePattern(final String datePattern) {
        this.datePattern = datePattern;
    }
}
