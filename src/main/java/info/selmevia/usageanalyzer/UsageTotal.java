package info.selmevia.usageanalyzer;

/**
 * Running usage total in milliseconds, starting at zero.
 */
class UsageTotal {
    long usageMillis = 0;
}
