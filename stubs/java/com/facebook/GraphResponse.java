// Stand-in for the Facebook SDK's GraphResponse (the Graph API is not reached here).
package com.facebook;

/**
 * Empty, unlike the SDK's, which carries the JSON object and any error.
 */
public class GraphResponse {
}
