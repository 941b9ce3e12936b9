package com.fenleren.genys.routeguard

data class LearnedRule(
    val key: String,
    val alias: String,
    val destination: String,
)
