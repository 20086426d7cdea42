package com.lormevio.database

import com.lormevio.database.enums.SOps

/**
 * 过滤条件
 * @param [first] 属性名；NOT、OR、AND 时为 SFilter
 * @param [opt] 运算符
 * @param [second] 值；IN 时为值列表，OR、AND 时为 SFilter
 */
class SFilter(val first: Any?, val opt: SOps, val second: Any? = null)
