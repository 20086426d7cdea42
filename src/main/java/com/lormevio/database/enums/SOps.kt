/*
 * Operators for SFilter; NOT, OR and AND nest other filters.
 */
package com.lormevio.database.enums

/**
 * 过滤条件运算符
 */
enum class SOps {
  EQ, NE, GT, GTE, LT, LTE, CONTAIN, STARTWITH, ENDWITH, ISNULL, IN, NOT, OR, AND
}
