package info.selmevia.usageanalyzer;

/**
 * Running usage total in minutes, starting at zero.
 */
class UsageTotal {
    long usageMinutes = 0;
}
