package com.torromex.cert;

import java.util.Hashtable;

/**
 * 解析后的名称：属性名称 → 属性值的Vector
 */
public class Names extends Hashtable {
}
