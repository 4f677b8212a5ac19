// Stand-in for the vendor's update service: the answer of an update check. No update is ever
// reported here, so it carries nothing.
package com.umeng.update;

public class UpdateResponse {
}
