package fi.selbenix.maggio.reader.model

// position is the index in the page sequence the ad takes: spread.indexInIssue + 1.
data class SlotAdInfo(val flight: String, val position: Int)
