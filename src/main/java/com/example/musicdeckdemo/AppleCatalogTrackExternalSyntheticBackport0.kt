/*
 * Declares an empty class with no members, state or behavior.
 */
package com.example.musicdeckdemo

class AppleCatalogTrackExternalSyntheticBackport0
