/*
 * Carries a release's version code, version name and apk string through kotlinx.serialization.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class LatestRelease(val versionCode: Int, val versionName: String, val apk: String)
