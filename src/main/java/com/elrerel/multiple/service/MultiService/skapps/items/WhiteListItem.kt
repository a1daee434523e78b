/*
 * Pairs a package name with a display name and an optional icon string.
 */
package com.elrerel.multiple.service.MultiService.skapps.items

data class WhiteListItem(
    var icon: String?,
    var name: String,
    var packageName: String
) {

}
