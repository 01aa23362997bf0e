package com.mellabex.cocoai.wxapi;

/** The activity WeChat answers pay requests to: handled like the other answers, by WXEntryActivity. */
public class WXPayEntryActivity extends WXEntryActivity {
}
