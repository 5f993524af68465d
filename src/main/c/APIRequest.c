/* com.solvevia.playerads.natives.APIRequest: HTTP GET and POST with libcurl. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

#define TIMEOUT_SECONDS 15L

struct body {
    char *data;
    size_t size;
};

static size_t append_body(char *chunk, size_t size, size_t count, void *userdata) {
    struct body *body = userdata;
    size_t length = size * count;
    char *grown = realloc(body->data, body->size + length + 1);
    if (grown == NULL) {
        return 0;
    }
    memcpy(grown + body->size, chunk, length);
    body->data = grown;
    body->size += length;
    body->data[body->size] = '\0';
    return length;
}

static size_t ignore_body(char *chunk, size_t size, size_t count, void *userdata) {
    return size * count;
}

/* Runs one request to url; a non-null post_fields makes it a POST. Returns curl's result. */
static CURLcode perform(JNIEnv *env, jstring url, const char *post_fields, struct body *body) {
    CURLcode result = CURLE_FAILED_INIT;
    const char *address = (*env)->GetStringUTFChars(env, url, NULL);
    CURL *curl = curl_easy_init();
    if (curl != NULL) {
        curl_easy_setopt(curl, CURLOPT_URL, address);
        curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
        curl_easy_setopt(curl, CURLOPT_TIMEOUT, TIMEOUT_SECONDS);
        curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
        curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
        if (post_fields != NULL) {
            curl_easy_setopt(curl, CURLOPT_POSTFIELDS, post_fields);
        }
        curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, body != NULL ? append_body : ignore_body);
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, body);
        result = curl_easy_perform(curl);
        curl_easy_cleanup(curl);
    }
    (*env)->ReleaseStringUTFChars(env, url, address);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_solvevia_playerads_natives_APIRequest_getRequest(JNIEnv *env, jclass type, jstring url) {
    struct body body = {NULL, 0};
    CURLcode result = perform(env, url, NULL, &body);
    jstring text = (*env)->NewStringUTF(env, result == CURLE_OK && body.data != NULL ? body.data : "");
    free(body.data);
    return text;
}

JNIEXPORT void JNICALL Java_com_solvevia_playerads_natives_APIRequest_postRequest(JNIEnv *env, jclass type, jstring url) {
    perform(env, url, "", NULL);
}
