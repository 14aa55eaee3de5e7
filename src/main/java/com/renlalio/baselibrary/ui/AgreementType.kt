package com.renlalio.baselibrary.ui

/** The texts that [AgreementContentActivity] shows: the user agreement and the privacy policy. */
enum class AgreementType {
    fuwu, yinsi
}
