// Sticker-outline sessions for RNStrokeModule: a session keeps the image's alpha at working size; a render
// builds the signed distance field of the (smoothed) opaque part, takes its level sets at the style's
// distances, smooths and fits them, and returns each layer as an SVG path in source-image coordinates.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <climits>
#include <cmath>
#include <fstream>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

namespace {

using Clock = std::chrono::steady_clock;
using Contours = std::vector<std::vector<cv::Point>>;

double msSince(Clock::time_point start) {
    return std::chrono::duration<double, std::milli>(Clock::now() - start).count();
}

struct Session {
    cv::Mat alpha;  // 8-bit alpha at working size
    int srcW = 0, srcH = 0;
    double scale = 1;  // working pixels per source pixel
    std::atomic<long long> latest{LLONG_MIN};
    std::mutex lock;  // one render at a time; guards the caches
    std::string sdfKey;
    cv::Mat sdf;  // signed distance to the opaque edge, negative inside, padded by pad
    int pad = 0;
    std::map<std::string, Contours> contours;
    std::map<std::string, std::string> paths;
};

std::mutex sessionsLock;
std::map<std::string, std::shared_ptr<Session>> sessions;
long long sessionCount = 0;

std::string text(JNIEnv *env, jstring s) {
    if (!s) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string out(chars);
    env->ReleaseStringUTFChars(s, chars);
    return out;
}

std::shared_ptr<Session> find(JNIEnv *env, jstring id) {
    std::lock_guard<std::mutex> guard(sessionsLock);
    auto it = sessions.find(text(env, id));
    return it == sessions.end() ? nullptr : it->second;
}

jobjectArray toJava(JNIEnv *env, const std::vector<std::string> &values) {
    jobjectArray out = env->NewObjectArray((jsize) values.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < values.size(); i++) {
        jstring s = env->NewStringUTF(values[i].c_str());
        env->SetObjectArrayElement(out, (jsize) i, s);
        env->DeleteLocalRef(s);
    }
    return out;
}

std::string num(double v) {
    char buf[32];
    snprintf(buf, sizeof buf, "%.2f", v);
    return buf;
}

// One layer: its path is the level set at distance level from the opaque edge (working pixels).
struct Layer {
    std::string role, kind;
    double level;
    double lineWidth = -1, dash = -1, gap = -1;  // working pixels, -1 when absent
    cv::Point2d shift;                            // working pixels
};

struct Params {
    int style;
    double offset, width, smooth, feather, shift, fit;
    double contrast, cutoff, cornerDeg, second, spacing;
    bool seal;
    int alphaFilter;
};

// The layers of the eight canvas styles. The line occupies the band from offset to offset + line width around
// the opaque part: fill styles fill up to its outer edge, outline styles stroke its middle. second_width and
// spacing are lengths in percent of the working image's shorter side (unit).
std::vector<Layer> layersOf(const Params &p, double unit) {
    double d = p.offset + p.shift, w = p.width, second = p.second * unit;
    switch (p.style) {
        case 1: case 3: return {{"outline", "stroke", d + w / 2, w}};
        case 2: return {{"base", "fill", d}, {"outline", "stroke", d + w / 2, w}};
        case 4: return {{"outline", "dash", d + w / 2, w, second, p.spacing * unit}};
        case 5: return {{"base", "fill", d + w}, {"outline", "stroke", d + w, second}};
        case 6: return {{"inner", "stroke", d + w / 2, w}, {"outer", "stroke", std::max(second, d + 2 * w), w}};
        case 7: return {{"shadow", "fill", d + w, -1, -1, -1, {w / 2, w / 2}}, {"base", "fill", d + w}};
        default: return {{"base", "fill", d + w}};
    }
}

// Smooths a closed contour in the frequency domain: fill_freq styles keep the lowest cutoff harmonics, the
// others apply a Gaussian of sigma samples along the contour.
std::vector<cv::Point2f> smooth(const std::vector<cv::Point> &contour, bool freq, double cutoff, double sigma) {
    int n = (int) contour.size();
    cv::Mat points(n, 1, CV_64FC2), spectrum;
    for (int i = 0; i < n; i++) points.at<cv::Vec2d>(i) = cv::Vec2d(contour[i].x, contour[i].y);
    cv::dft(points, spectrum, cv::DFT_COMPLEX_OUTPUT);
    for (int k = 1; k < n; k++) {
        double h = std::min(k, n - k);
        double g = freq ? (h <= cutoff ? 1 : 0) : std::exp(-0.5 * std::pow(2 * CV_PI * h * sigma / n, 2));
        spectrum.at<cv::Vec2d>(k) *= g;
    }
    cv::dft(spectrum, points, cv::DFT_INVERSE | cv::DFT_SCALE);
    std::vector<cv::Point2f> out(n);
    for (int i = 0; i < n; i++) out[i] = cv::Point2f((float) points.at<cv::Vec2d>(i)[0], (float) points.at<cv::Vec2d>(i)[1]);
    return out;
}

// SVG of closed paths through the points: straight segments for polygons, otherwise cubic Béziers tangent to
// the neighbours' chord (Catmull-Rom-like), with a corner where the path turns by more than cornerDeg.
std::string svgOf(const std::vector<std::vector<cv::Point2f>> &shapes, bool polygon, double cornerDeg,
                  cv::Point2d origin, double scale) {
    std::string d;
    auto xy = [&](cv::Point2d p) { return num((p.x - origin.x) / scale) + " " + num((p.y - origin.y) / scale); };
    for (const auto &s : shapes) {
        int n = (int) s.size();
        d += (d.empty() ? "M" : " M") + xy(s[0]);
        std::vector<cv::Point2d> in(n), out(n);  // unit tangents into and out of each point
        auto unit = [](cv::Point2d v) { return v / std::max(cv::norm(v), 1e-9); };
        for (int i = 0; i < n && !polygon; i++) {
            cv::Point2d prev = s[(i + n - 1) % n], cur = s[i], next = s[(i + 1) % n];
            cv::Point2d a = cur - prev, b = next - cur;
            bool corner = std::abs(std::atan2(a.x * b.y - a.y * b.x, a.dot(b))) * 180 / CV_PI > cornerDeg;
            in[i] = unit(corner ? a : next - prev);
            out[i] = corner ? unit(b) : in[i];
        }
        for (int i = 1; i <= n; i++) {
            cv::Point2d p0 = s[i - 1], p1 = s[i % n];
            double third = cv::norm(p1 - p0) / 3;  // control points a third of the chord out, so no overshoot
            d += polygon ? " L" + xy(p1)
                         : " C" + xy(p0 + out[i - 1] * third) + " " + xy(p1 - in[i % n] * third) + " " + xy(p1);
        }
        d += " Z";
    }
    return d;
}

}  // namespace

extern "C" {

// Opens a session on an image: its alpha (the grey value of a one-channel mask; opaque without alpha), shrunk
// so its longer side is at most workingSize. Returns id, source width and height, working width and height.
JNIEXPORT jobjectArray JNICALL
Java_com_mellabex_cocoai_modules_opencv_RNStrokeModule_createStrokeSessionNative(
        JNIEnv *env, jclass, jstring imagePath, jint workingSize) {
    cv::Mat image = cv::imread(text(env, imagePath), cv::IMREAD_UNCHANGED), alpha;
    if (image.empty()) return nullptr;
    if (image.depth() != CV_8U) image.convertTo(image, CV_8U, image.depth() == CV_16U ? 1.0 / 257 : 255);
    if (image.channels() == 4 || image.channels() == 2) cv::extractChannel(image, alpha, image.channels() - 1);
    else if (image.channels() == 1) alpha = image;
    else alpha = cv::Mat(image.size(), CV_8U, cv::Scalar(255));

    auto session = std::make_shared<Session>();
    session->srcW = image.cols;
    session->srcH = image.rows;
    session->scale = std::min(1.0, workingSize / (double) std::max(image.cols, image.rows));
    if (session->scale < 1) cv::resize(alpha, alpha, cv::Size(), session->scale, session->scale, cv::INTER_AREA);
    session->alpha = alpha;
    std::string id;
    {
        std::lock_guard<std::mutex> guard(sessionsLock);
        id = "stroke_" + std::to_string(++sessionCount);
        sessions[id] = session;
    }
    return toJava(env, {id, std::to_string(image.cols), std::to_string(image.rows), std::to_string(alpha.cols),
                        std::to_string(alpha.rows)});
}

// Records the newest request of a session; renders of older requests then report stale.
JNIEXPORT void JNICALL
Java_com_mellabex_cocoai_modules_opencv_RNStrokeModule_markStrokeSessionRequestNative(
        JNIEnv *env, jclass, jstring sessionId, jlong requestId) {
    auto session = find(env, sessionId);
    if (!session) return;
    long long seen = session->latest.load();
    while (requestId > seen && !session->latest.compare_exchange_weak(seen, requestId)) {}
}

JNIEXPORT void JNICALL
Java_com_mellabex_cocoai_modules_opencv_RNStrokeModule_releaseStrokeSessionNative(
        JNIEnv *env, jclass, jstring sessionId) {
    std::lock_guard<std::mutex> guard(sessionsLock);
    sessions.erase(text(env, sessionId));
}

// numericParams and unitParams: offset, line_width, mask_smooth, edge_feather, edge_shift, curve_fit, each in
// source pixels (unit 1) or percent of the shorter image side (unit 0). Returns the 17-entry header, then six
// entries a layer (role, kind, SVG path, line width, dash length, dash gap; lengths in source pixels). When
// outputPath is given, the layers are also written there as an SVG document. edge_shift moves every line
// outwards (inwards when negative), mask_smooth and edge_feather blur the mask, curve_fit is the smoothing
// along the outline (twice it, the polygon tolerance). A session that is gone gives null.
JNIEXPORT jobjectArray JNICALL
Java_com_mellabex_cocoai_modules_opencv_RNStrokeModule_renderStrokePathsNative(
        JNIEnv *env, jclass, jstring sessionId, jint styleId, jdoubleArray numericParams, jintArray unitParams,
        jdouble edgeContrast, jdouble freqCutoff, jdouble freqCornerDeg, jdouble secondWidth, jdouble spacing,
        jboolean edgeSeal, jint alphaFilter, jlong requestId, jstring outputPath) {
    auto started = Clock::now();
    auto session = find(env, sessionId);
    if (!session || env->GetArrayLength(numericParams) < 6 || env->GetArrayLength(unitParams) < 6) return nullptr;
    Session &s = *session;
    std::lock_guard<std::mutex> guard(s.lock);
    std::vector<std::string> header = {std::to_string(requestId), "0", std::to_string(s.srcW),
                                       std::to_string(s.srcH), "0"};
    header.resize(17, "0");
    long long seen = s.latest.load();
    while (requestId > seen && !s.latest.compare_exchange_weak(seen, requestId)) {}
    if (requestId < s.latest.load()) {
        header[1] = "1";
        return toJava(env, header);
    }

    double amounts[6];
    jint units[6];
    env->GetDoubleArrayRegion(numericParams, 0, 6, amounts);
    env->GetIntArrayRegion(unitParams, 0, 6, units);
    double unit = std::min(s.alpha.cols, s.alpha.rows) / 100.0, len[6];
    for (int i = 0; i < 6; i++) len[i] = units[i] == 1 ? amounts[i] * s.scale : amounts[i] * unit;
    Params p{styleId, len[0], std::max(len[1], 0.0), std::max(len[2], 0.0), std::max(len[3], 0.0), len[4],
             std::max(len[5], 0.0), edgeContrast, freqCutoff, freqCornerDeg, secondWidth, spacing,
             edgeSeal == JNI_TRUE, alphaFilter};
    std::vector<Layer> layers = layersOf(p, unit);
    double reach = 0;
    for (const Layer &l : layers) reach = std::max(reach, l.level + std::max(l.lineWidth, 0.0));
    int pad = (int) std::ceil(reach) + 4;

    // The distance field of the opaque part: alpha above alphaFilter, blurred by mask_smooth + edge_feather
    // and cut again (higher edge_contrast cuts closer to the core), gaps up to the line width closed when
    // edge_seal is on.
    auto t = Clock::now();
    std::string sdfKey = cv::format("%g|%g|%g|%d|%d|%d|%g", p.smooth, p.feather, p.contrast, p.seal, p.alphaFilter,
                                    pad, p.width);
    if (sdfKey != s.sdfKey) {
        cv::Mat mask = s.alpha > p.alphaFilter;
        cv::copyMakeBorder(mask, mask, pad, pad, pad, pad, cv::BORDER_CONSTANT, 0);
        double sigma = p.smooth + p.feather;
        if (sigma > 0.1) {
            cv::GaussianBlur(mask, mask, cv::Size(), sigma);
            mask = mask > 127.5 + 63.75 * std::max(-1.0, std::min(1.0, p.contrast));
        }
        if (p.seal && p.width >= 1) {
            int k = 2 * (int) std::lround(p.width / 2) + 1;
            cv::morphologyEx(mask, mask, cv::MORPH_CLOSE, cv::getStructuringElement(cv::MORPH_ELLIPSE, {k, k}));
        }
        cv::Mat outside, inside, inverse = 255 - mask;
        cv::distanceTransform(inverse, outside, cv::DIST_L2, cv::DIST_MASK_PRECISE);
        cv::distanceTransform(mask, inside, cv::DIST_L2, cv::DIST_MASK_PRECISE);
        s.sdf = outside - inside;
        s.sdfKey = sdfKey;
        s.pad = pad;
        s.contours.clear();
        s.paths.clear();
    }
    double sdfMs = msSince(t), contourMs = 0, fitMs = 0, svgMs = 0;
    int contourHits = 0, contourMisses = 0, pathHits = 0, pathMisses = 0, points = 0;
    size_t svgBytes = 0;
    std::vector<std::string> out;
    bool polygon = p.style == 2, freq = p.style == 0 || p.style == 5 || p.style == 7;
    for (const Layer &l : layers) {
        // Level set of the distance field; holes are kept only without edge_seal.
        t = Clock::now();
        std::string contourKey = num(l.level);
        auto cached = s.contours.find(contourKey);
        if (cached == s.contours.end()) {
            contourMisses++;
            Contours found;
            cv::Mat level = s.sdf <= l.level;
            cv::findContours(level, found, p.seal ? cv::RETR_EXTERNAL : cv::RETR_CCOMP, cv::CHAIN_APPROX_NONE);
            cached = s.contours.emplace(contourKey, found).first;
        } else {
            contourHits++;
        }
        contourMs += msSince(t);

        // Smoothed along the contour (curve_fit as sigma, or the frequency cutoff), then simplified.
        t = Clock::now();
        std::string pathKey = cv::format("%s|%d|%d|%g|%g|%g|%g|%g", contourKey.c_str(), polygon, freq, p.fit,
                                         p.cutoff, p.cornerDeg, l.shift.x, l.shift.y);
        auto path = s.paths.find(pathKey);
        if (path == s.paths.end()) {
            pathMisses++;
            std::vector<std::vector<cv::Point2f>> shapes;
            for (const auto &c : cached->second) {
                points += (int) c.size();
                if (c.size() < 3) continue;
                std::vector<cv::Point2f> smoothed = smooth(c, freq, p.cutoff, p.fit), fitted;
                cv::approxPolyDP(smoothed, fitted, polygon ? std::max(1.0, 2 * p.fit) : std::max(0.25, 0.1 * p.fit), true);
                if (fitted.size() >= 3 && std::abs(cv::contourArea(fitted)) >= 1) shapes.push_back(fitted);
            }
            fitMs += msSince(t);
            t = Clock::now();
            path = s.paths.emplace(pathKey, svgOf(shapes, polygon, p.cornerDeg,
                                                  cv::Point2d(s.pad, s.pad) - l.shift, s.scale)).first;
            svgMs += msSince(t);
        } else {
            pathHits++;
        }
        svgBytes += path->second.size();
        auto length = [&](double v) { return v < 0 ? std::string() : num(v / s.scale); };
        out.insert(out.end(), {l.role, l.kind, path->second, length(l.lineWidth), length(l.dash), length(l.gap)});
    }

    std::string outPath = text(env, outputPath);
    if (!outPath.empty()) {
        std::ofstream svg(outPath);
        svg << "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " << s.srcW << " " << s.srcH << "\">\n";
        for (size_t i = 0; i < out.size(); i += 6) {
            bool fill = out[i + 1] == "fill";
            svg << "<path fill=\"" << (fill ? "#fff\"" : "none\" stroke=\"#fff\" stroke-width=\"" + out[i + 3] + "\"")
                << (out[i + 4].empty() ? "" : " stroke-dasharray=\"" + out[i + 4] + " " + out[i + 5] + "\"")
                << " fill-rule=\"evenodd\" d=\"" << out[i + 2] << "\"/>\n";
        }
        svg << "</svg>\n";
        if (!svg.good()) return nullptr;
    }

    t = Clock::now();
    header[4] = std::to_string(layers.size());
    double counters[] = {msSince(started), sdfMs, contourMs, fitMs, svgMs, (double) contourHits,
                         (double) contourMisses, (double) pathHits, (double) pathMisses, (double) svgBytes,
                         (double) points};
    for (int i = 0; i < 11; i++) header[5 + i] = cv::format("%.3f", counters[i]);
    header.insert(header.end(), out.begin(), out.end());
    header[16] = cv::format("%.3f", msSince(t));
    return toJava(env, header);
}

}
