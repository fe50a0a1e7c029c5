package com.lanvino.common.uireusable.datatypes;

/**
 * A person item found by a query, whose row shows the matched data.
 */
public interface IQueryPersonItem {
}
