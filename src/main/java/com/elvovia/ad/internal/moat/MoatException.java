package com.elvovia.ad.internal.moat;

// Moat SDKの呼び出しに失敗したときの例外
public class MoatException extends Exception {}
