/*
 * Object helpers: gennericClass gives the first type argument of the direct superclass, or null
 * when that argument is not a plain class.
 */
package com.lormevio.base.extensions

import com.google.gson.Gson
import java.lang.reflect.ParameterizedType

/**
 * 取得父类的泛型参数类型
 * @return 第一个泛型参数的类，没有时为 null
 */
fun Any.gennericClass(): Class<*>? {
  return (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? Class<*>
}

/**
 * 转为 JSON 字符串
 */
fun Any.toJson(): String = Gson().toJson(this)
