// Foreground colour estimation for RNOpenCVModule.rmbg model 1: blur-fusion estimation (two passes, the second
// with the first pass's foreground and background estimates), on the whole image or in overlapping chunks.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

namespace {

// One blur-fusion pass on 0..1 floats: blurred foreground and background from the alpha-weighted colours,
// then the foreground corrected by what the compositing equation leaves over. a has as many channels as image.
void blurFusion(const cv::Mat &image, const cv::Mat &f, const cv::Mat &b, const cv::Mat &a, int r,
                cv::Mat &fOut, cv::Mat &bOut) {
    cv::Size k(r, r);
    cv::Scalar one = cv::Scalar::all(1), eps = cv::Scalar::all(1e-5);  // a plain double would reach channel 0 only
    cv::Mat inv = one - a, blurA, blurFA, blurB1A;
    cv::blur(a, blurA, k);
    cv::blur(f.mul(a), blurFA, k);
    cv::blur(b.mul(inv), blurB1A, k);
    cv::Mat blurF = blurFA / (blurA + eps);
    bOut = blurB1A / ((one - blurA) + eps);
    fOut = blurF + a.mul(image - a.mul(blurF) - inv.mul(bOut));
    cv::min(cv::max(fOut, cv::Scalar::all(0)), one, fOut);
}

// image and alpha as CV_32F in 0..1; alpha with one channel or as many as image. r1 and r2 are the box sizes
// of the two passes (r2 at most r1).
cv::Mat estimate(const cv::Mat &image, const cv::Mat &alpha, int r1, int r2) {
    cv::Mat a = alpha;
    if (a.channels() != image.channels()) {
        cv::Mat one;
        cv::extractChannel(alpha, one, 0);
        std::vector<cv::Mat> planes(image.channels(), one);
        cv::merge(planes, a);
    }
    r1 = std::max(r1, 1);
    r2 = std::min(std::max(r2, 1), r1);
    cv::Mat f, b, f2, b2;
    blurFusion(image, image, image, a, r1, f, b);
    blurFusion(image, f, b, a, r2, f2, b2);
    return f2;
}

cv::Mat *input(jlong address) { return reinterpret_cast<cv::Mat *>(address); }

}

extern "C" {

// Float path: image and alpha are CV_32F in 0..1; boundaryRange is the first pass's box size, intensity the
// second's. Returns a new CV_32F Mat in 0..1 that the caller owns.
JNIEXPORT jlong JNICALL
Java_com_mellabex_cocoai_modules_opencv_RNOpenCVModule_fbBlurFusionForegroundEstimator2CPP(
        JNIEnv *, jobject, jlong image, jlong alpha, jint boundaryRange, jint intensity) {
    return reinterpret_cast<jlong>(new cv::Mat(estimate(*input(image), *input(alpha), boundaryRange, intensity)));
}

// 8-bit path: the image is cut into chunkRows rows by chunkCols columns of chunks, each estimated with a margin
// of boundaryRange pixels (the first pass's box size) and in parallel; intensity is the second pass's box
// size. Returns a new 8-bit Mat of the image's type.
JNIEXPORT jlong JNICALL
Java_com_mellabex_cocoai_modules_opencv_RNOpenCVModule_fbBlurFusionForegroundEstimatorInChunksMCCPP(
        JNIEnv *, jobject, jlong image, jlong alpha, jint chunkRows, jint chunkCols, jint boundaryRange, jint intensity) {
    cv::Mat img, al;
    input(image)->convertTo(img, CV_32F, 1.0 / 255);
    input(alpha)->convertTo(al, CV_32F, 1.0 / 255);
    int rows = std::max(chunkRows, 1), cols = std::max(chunkCols, 1), margin = std::max(boundaryRange, 1);
    cv::Mat out(img.size(), img.type());
    cv::parallel_for_(cv::Range(0, rows * cols), [&](const cv::Range &range) {
        for (int i = range.start; i < range.end; i++) {
            int y0 = img.rows * (i / cols) / rows, y1 = img.rows * (i / cols + 1) / rows;
            int x0 = img.cols * (i % cols) / cols, x1 = img.cols * (i % cols + 1) / cols;
            cv::Rect core(x0, y0, x1 - x0, y1 - y0);
            cv::Rect outer = cv::Rect(x0 - margin, y0 - margin, core.width + 2 * margin, core.height + 2 * margin) &
                             cv::Rect(0, 0, img.cols, img.rows);
            if (core.empty()) continue;
            cv::Mat f = estimate(img(outer), al(outer), margin, intensity);
            f(core - outer.tl()).copyTo(out(core));
        }
    });
    auto *result = new cv::Mat();
    out.convertTo(*result, CV_8U, 255);
    return reinterpret_cast<jlong>(result);
}

}
