// Stand-in for the ad network SDK (com.facebook.ads), which no registry here serves: only the members
// this app calls.
package com.facebook.ads;

/**
 * Carries nothing here, unlike the ad SDK's AdError, which has getErrorCode and getErrorMessage.
 */
public class AdError {
}
