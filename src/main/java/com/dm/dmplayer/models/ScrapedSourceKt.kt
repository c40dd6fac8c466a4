/*
 * Declares an empty public class with no members, state or behavior.
 */
package com.dm.dmplayer.models

class ScrapedSourceKt
