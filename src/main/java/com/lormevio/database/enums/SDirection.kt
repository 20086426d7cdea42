/*
 * Sort direction of an SOrder.
 */
package com.lormevio.database.enums

/**
 * 排序方向
 */
enum class SDirection {
  ASC, DESC
}
