package com.example.appsflyer_lib;

public final class R {
    /** 通过使用私有构造函数创建不可实例化的类 */
    private R() { }
}
