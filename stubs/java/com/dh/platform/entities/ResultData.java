// Stand-in for the maker's SDK framework: a failure's details, as JSON for the game.
package com.dh.platform.entities;

import com.google.gson.Gson;

public class ResultData {
    private int code;
    private String desc;
    private boolean cancel;

    public ResultData code(int code) {
        this.code = code;
        return this;
    }

    public ResultData desc(String desc) {
        this.desc = desc;
        return this;
    }

    public ResultData cancel(boolean cancel) {
        this.cancel = cancel;
        return this;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
