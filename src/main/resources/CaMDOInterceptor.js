// Stands for the CA DX APM SDK's web-view interceptor script, which the config task copies into the app's assets.
