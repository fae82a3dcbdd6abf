package com.zalrotec.freeze.remote

/** AI apps whose service can go through Smart DNS instead of the VPS, and their names. */
object AiSmartDnsPolicy {
    private val SERVICE_BY_PACKAGE = mapOf(
        "com.google.android.apps.bard" to "gemini",
        "com.openai.chatgpt" to "chatgpt",
        "com.anthropic.claude" to "claude",
        "com.microsoft.copilot" to "copilot",
        "ai.perplexity.app.android" to "perplexity",
    )
    private val DOMAIN_BY_SERVICE = mapOf(
        "gemini" to ".gemini.google.com.",
        "chatgpt" to ".chatgpt.com.",
        "claude" to ".claude.ai.",
        "copilot" to ".copilot.microsoft.com.",
        "perplexity" to ".perplexity.ai.",
    )
    private val NAME_BY_SERVICE = mapOf(
        "gemini" to "Gemini",
        "chatgpt" to "ChatGPT",
        "claude" to "Claude",
        "copilot" to "Copilot",
        "perplexity" to "Perplexity",
    )

    val supportedServices: Collection<String> = DOMAIN_BY_SERVICE.keys

    fun serviceForPackage(pkg: String): String? = SERVICE_BY_PACKAGE[pkg]

    /** The service's domain in dotted form, e.g. ".chatgpt.com.". */
    fun serviceFor(id: String): String? = DOMAIN_BY_SERVICE[id]

    /** A service id or a package: the service's name, else the package's last part. */
    fun displayName(serviceOrPackage: String): String =
        NAME_BY_SERVICE[serviceOrPackage] ?: NAME_BY_SERVICE[SERVICE_BY_PACKAGE[serviceOrPackage]]
            ?: serviceOrPackage.substringAfterLast('.')

    fun providerDisplayName(providerId: String): String = if (providerId == "auto") "Авто" else providerId
}
