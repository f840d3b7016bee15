// Stand-in for a Facebook Audience Network error (not served here).
package com.facebook.ads;

public class AdError {
}
