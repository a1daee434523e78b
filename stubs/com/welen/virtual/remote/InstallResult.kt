// Stand-in for the virtual engine's InstallResult (a host program not served by any registry):
// the outcome of an install.
package com.welen.virtual.remote

class InstallResult(val isSuccess: Boolean, val packageName: String?, val error: String?)
