/*
 * Holds an item's original index and the index it is moved to.
 */
package com.elrerel.multiple.service.MultiService.skapps.view.gridview

data class Position(val originalPosition: Int, val targetPosition: Int)
