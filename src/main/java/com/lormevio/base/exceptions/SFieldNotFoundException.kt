package com.lormevio.base.exceptions

/**
 * 找不到属性
 * @param [name] 属性名
 */
class SFieldNotFoundException(name: String) : RuntimeException("Field not found: $name")
