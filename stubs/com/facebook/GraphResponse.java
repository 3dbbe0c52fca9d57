// Stand-in for the Facebook SDK's GraphResponse (the SDK is not in this build).
package com.facebook;

/**
 * No error or data, unlike the SDK's response.
 */
public class GraphResponse {
}
