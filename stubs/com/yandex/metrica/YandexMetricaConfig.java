// Plain stand-in for Yandex AppMetrica's configuration (an analytics service that needs an account key).
package com.yandex.metrica;

public class YandexMetricaConfig {
    final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String mApiKey;

        Builder(String apiKey) {
            mApiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(mApiKey);
        }
    }
}
