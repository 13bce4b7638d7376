/*
 * One page entry: its URL plus Bengali and English titles, chosen by language.
 */
package com.privevel.app

internal class Pg(val url: String, val bn: String, val en: String)
