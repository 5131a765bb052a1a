/*
 * Filter identifiers that MagicFilterHelper switches on to pick filters and resources.
 */
package com.elvilin.videofilter.filter.helper;

public enum MagicFilterType {
    NONE, ADORE, HEART, PERFUME, RESPONSIBLE,
    MY, MY1, MY2, MY3,
}
