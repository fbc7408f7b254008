// Stand-in for the maker's SDK framework: price text in yuan from a price in fen.
package com.dh.framework.utils;

import java.math.BigDecimal;

public class DHTextUtils {
    public static String priceFenToYuan(int fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }
}
