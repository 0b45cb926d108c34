/* VSTAnalysis-jni stand-in: in progress */
