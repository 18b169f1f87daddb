/*
 * Builds the intent that starts the system speech recognizer with the free-form language model,
 * suited to dictation rather than web search.
 */
package platform

import android.content.Intent
import android.speech.RecognizerIntent

object SpeechRecognition {
    fun createRecognizerIntent(): Intent {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        return intent
    }
}
