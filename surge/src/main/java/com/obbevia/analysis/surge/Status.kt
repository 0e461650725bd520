package com.obbevia.analysis.surge

/**
 * A finding of the analysis: either confirmed (`ConfirmAffect`) or still depending on a called method (`MayAffect`).
 */
sealed class Status
