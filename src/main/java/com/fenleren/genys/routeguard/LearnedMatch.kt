package com.fenleren.genys.routeguard

data class LearnedMatch(
    val key: String,
    val alias: String,
    val destination: String,
)
