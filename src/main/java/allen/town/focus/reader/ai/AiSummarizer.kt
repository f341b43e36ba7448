/*
 * Summarizes text through an OpenAI-compatible chat completion endpoint and returns the result as
 * an RxJava Observable. Creating an instance reads the saved API key and base URL and rebuilds the
 * shared companion client, so create must run before summarize, and every call uses the most
 * recently built client. summarize waits until subscription. Then streamSummary builds the prompt
 * and sends one blocking request, and it either emits the reply once and completes or emits the
 * error.
 */
package allen.town.focus.reader.ai

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus_common.util.Logger

import android.content.Context
import android.text.TextUtils

import dev.ai4j.openai4j.OpenAiClient
import dev.ai4j.openai4j.chat.ChatCompletionRequest

import rx.Observable
import rx.Subscriber

class AiSummarizer {

    companion object {
        /**
         * Set only by the init block. Reading it before any instance exists throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var client: OpenAiClient
        private var instance: AiSummarizer? = null

        @JvmStatic
        fun create(): AiSummarizer? {
            // Each call replaces the stored instance and rebuilds the client from the current
            // preferences.
            instance = AiSummarizer()
            return instance
        }

        private fun streamSummary(
            modelName: String,
            summarizationPrompt: String,
            context: Context,
            content: String?,
            subscriber: Subscriber<in String>
        ) {
            // Null content makes the !! below throw, and the catch reports that through onError
            // like any request failure.
            try {
                // Insert the content into the custom prompt, or into the default one when none is set.
                val prompt = if (TextUtils.isEmpty(summarizationPrompt)) context.getString(R.string.summarization_prompt)
                    .replace("\${content_holder}", content!!) else summarizationPrompt.replace(
                    "\${content_holder}", content!!
                )
                Logger.debug("Input prompt: %s%n", prompt)
                // The temperature is read from preferences on each request, so a change applies to
                // the next summary without rebuilding the client.
                var request = ChatCompletionRequest.builder()
                    .model(modelName)
                    .addSystemMessage("You are an extractive summarizer that follows the output pattern.")
                    .addUserMessage(prompt)
                    .temperature(
                        MyApp.getPrefs(context)
                            .customTemperature
                            .value
                            .toDouble()
                    )
                    .build()
                // execute blocks, and nothing here switches threads, so the request runs on
                // whichever thread subscribes.
                var response = client.chatCompletion(request).execute()
                Logger.info("Completed called getCompletions.")
                subscriber.onNext(response.content())
                subscriber.onCompleted()
            } catch (e: Exception) {
                Logger.error(e, "originalContent")
                subscriber.onError(e)
            }
        }
    }

    init {
        // Builds the shared client from the saved API key and base URL.
        val openAiKey = MyApp.getPrefs(MyApp.getInstance()).chatGptKey.value
        val baseUrl = MyApp.getPrefs(MyApp.getInstance()).chatGptBaseUrl.value
        // An empty saved base URL falls back to the default OpenAI endpoint.
        client = OpenAiClient.builder().openAiApiKey(openAiKey).baseUrl(
                if (TextUtils.isEmpty(baseUrl)) "https://api.openai.com/v1/" else baseUrl)
            .build()
    }

    fun summarize(
        context: Context,
        modelName: String, summarizationPrompt: String, content: String?
    ): Observable<String> {
        return Observable.create<String> { subscriber: Subscriber<in String> ->
            streamSummary(
                modelName,
                summarizationPrompt,
                context,
                content,
                subscriber
            )
        }
    }
}
