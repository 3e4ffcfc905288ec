/*
 * Holds compile-time app settings: localized brand names, legal links, map provider choices,
 * third-party keys, payment switches and API endpoints. Most values are constants grouped in
 * nested objects, and three computed properties turn the third-party keys into configured flags.
 */
package com.sysatra.core.common

/**
 * 应用配置常量：品牌名、合规链接、地图、第三方平台、支付开关与接口地址。
 */
object Config {
    /**
     * Brand name with one constant per language suffix.
     */
    object Brand {
        const val nameZH: String = ""
        const val nameJA: String = "フォトネスト"
        const val nameEN: String = "SysaTra"
        const val nameTW: String = ""
        const val nameKO: String = ""
        const val nameAR: String = ""
    }

    /**
     * 合规常量：备案号、版权信息与法律条款链接。
     */
    object Legal {
        /** 中国大陆备案号；有则填写 */
        const val icpLabel: String = ""
        const val icpURL: String = "https://beian.miit.gov.cn/"

        /** 版权主体 + Copyright 行 */
        const val companyRights: String = "星河示例科技 版权所有"
        const val copyright: String = "Copyright ©2026 SysaTra. All Rights Reserved."

        const val privacyPolicyURL: String = "https://app-host.example/legal/privacy.html"
        const val termsURL: String = "https://app-host.example/legal/terms.html"

        /** 会员订阅协议 URL。 */
        const val membershipAgreementURL: String = "https://app-host.example/legal/membership.html"
    }

    /** 回忆地图使用的地图服务商与天地图样式。 */
    val memoirMapProvider: MemoirMapProvider = MemoirMapProvider.Tianditu
    /**
     * These two are plain vals rather than const because Kotlin allows const only for primitives
     * and String, not enum values.
     */
    val memoirTiandituStyle: MemoirTiandituStyle = MemoirTiandituStyle.Terrain
    const val serverSSHPort: Int = 10202

    enum class MemoirMapProvider {
        Amap,
        Tianditu,
    }

    enum class MemoirTiandituStyle {
        Vector,
        Terrain,
    }

    /**
     * 微信 AppID / 小程序用户名及抖音 Client Key；留空表示未配置，
     * 下面的辅助属性据此区分“已配置 / 未配置”。
     */
    const val wechatAppID: String = ""
    const val wechatMiniProgramUsername: String = ""
    const val douyinClientKey: String = ""

    /**
     * 各支付渠道的入口开关。
     */
    const val paymentApplePayEnabled: Boolean = false
    const val paymentAlipayEnabled: Boolean = false
    const val paymentWechatEnabled: Boolean = false

    /** 是否使用 mock API。 */
    const val useMockAPI: Boolean = false

    const val apiBaseURL: String = "https://api.app-host.example/v1/"
    const val inviteWebBaseURL: String = "https://app-host.example"
    const val showInviteHintThreshold: Int = 2

    /**
     * These getters recompute on each read. Mini-program sharing needs both the app ID and the
     * username to be non-blank, so a username alone never enables it.
     */
    val wechatConfigured: Boolean
        get() = wechatAppID.isNotBlank()

    val wechatMiniProgramShareConfigured: Boolean
        get() = wechatConfigured && wechatMiniProgramUsername.isNotBlank()

    val douyinConfigured: Boolean
        get() = douyinClientKey.isNotBlank()
}
