/*
 * Trims the query's surrounding whitespace; ids pass through unchanged.
 */
package com.syvoto.app.ui

class SearchQueryTransform {
    fun transform(q: String, ids: List<Long>): Pair<String, List<Long>> = q.trim() to ids
}
