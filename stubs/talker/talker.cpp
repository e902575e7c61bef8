// Stand-in for the talker engine, which can't be had here. Its tokenizer is byte-level (one token per
// byte, id = the byte's value) and its chat instances are an echo model: a reply is its input.
#include "talker.h"

#include <algorithm>
#include <cstdio>
#include <cstring>
#include <string>
#include <vector>

namespace talker {

void ChatResult::clear() {
    rlt_id = prompt_tokens = result_tokens = prefix_result_tokens = 0;
    status = None;
    output_status = NoStatus;
}

static TalkerStatus readable(const char* path) {
    if (!path) return TalkerStatus::ParameterIsNull;
    FILE* f = std::fopen(path, "rb");
    if (!f) return TalkerStatus::FileError;
    std::fclose(f);
    return TalkerStatus::OK;
}

static TalkerStatus in_memory(const void* data, int64_t size) {
    if (!data) return TalkerStatus::ParameterIsNull;
    return size < 1 ? TalkerStatus::ParameterError : TalkerStatus::OK;
}

// Copies text into out with its terminating NUL, when len bytes hold both.
static TalkerStatus copy_out(char* out, int64_t len, const std::string& text) {
    if (!out) return TalkerStatus::ParameterIsNull;
    if (len < (int64_t)text.size() + 1) return TalkerStatus::BufferSmallError;
    std::memcpy(out, text.c_str(), text.size() + 1);
    return TalkerStatus::OK;
}

class Engine : public tInterface {
public:
    bool model_loaded = false;

    tChatInst* create_inst();
    TalkerStatus load_tokenizer(const char* tokenizer_path) { return readable(tokenizer_path); }
    TalkerStatus load_tokenizer_from_memory(const void* tokenizer_memory, int64_t size) {
        return in_memory(tokenizer_memory, size);
    }
    TalkerStatus load_from_memory(const void* config, int64_t size) { return loaded(in_memory(config, size)); }
    TalkerStatus load_from_file(const char* config) { return loaded(readable(config)); }
    TalkerStatus load_speculative_model(const char* config, int depth) {
        TalkerStatus s = readable(config);
        return s.IsOk() && depth < 1 ? TalkerStatus::ParameterError : s;
    }
    bool dongle_check_success() { return false; }
    int get_token_num(const char* c) { return c ? (int)std::strlen(c) : 0; }
    TalkerStatus ModelUpdate(const char** models, int count) {
        if (!models) return TalkerStatus::ParameterIsNull;
        if (count < 1) return TalkerStatus::ParameterError;
        for (int i = 0; i < count; i++) {
            TalkerStatus s = readable(models[i]);
            if (!s.IsOk()) return s;
        }
        return TalkerStatus::OK;
    }
    void destory() { delete this; }

private:
    TalkerStatus loaded(TalkerStatus s) {
        model_loaded = model_loaded || s.IsOk();
        return s;
    }
};

class ChatInst : public tChatInst {
public:
    explicit ChatInst(Engine* engine) : engine(engine) { reset_parameter(); }

    TalkerStatus start(const char* config) {
        if (!config) return TalkerStatus::ParameterIsNull;
        if (!engine->model_loaded) return TalkerStatus::ResourceError;
        started = true;
        return TalkerStatus::OK;
    }
    TalkerStatus stop() {
        if (!started) return TalkerStatus::NotStartError;
        started = false;
        return TalkerStatus::OK;
    }
    TalkerStatus talk(const char* input, const char* extra) {
        if (!started) return TalkerStatus::NotStartError;
        if (!input) return TalkerStatus::ParameterIsNull;
        std::string prompt(input);
        output_status = NoStatus;
        if (search_limit > 0 && prompt.size() > (size_t)search_limit) {
            prompt.resize(search_limit);
            output_status = InputOverLimit;
        }
        prefix = extra ? (int)std::strlen(extra) : 0;
        reply = std::string(extra ? extra : "") + prompt;
        for (size_t i = 0; i < reply.size(); i++) {
            bool end = (!end_str.empty() && reply.compare(i, end_str.size(), end_str) == 0)
                    || std::count(end_id.begin(), end_id.end(), (unsigned char)reply[i]) > 0;
            if (end || (sequence_limit > 0 && i == (size_t)sequence_limit)) {
                output_status = end ? End : OutputOverLimit;
                reply.resize(i);
            }
        }
        prompt_tokens = (int)prompt.size();
        talked = true;
        handed = sent = 0;
        chunks = 0;
        return TalkerStatus::OK;
    }
    TalkerStatus get_telegram_result(char* out, int64_t len, ChatResult& result, int mode) {
        return telegram(out, len, result, mode, false);
    }
    TalkerStatus get_telegram_json_result(char* out, int64_t len, ChatResult& result, int mode) {
        return telegram(out, len, result, mode, true);
    }
    TalkerStatus get_result(char* prompt, int64_t len, int is_cumu) { return result(prompt, len, is_cumu, ""); }
    // An echo has a single candidate: the n-best list is one line.
    TalkerStatus get_nbest_result(char* prompt, int64_t len, int is_cumu) {
        return result(prompt, len, is_cumu, "\n");
    }
    void destory() { delete this; }
    void reset_parameter() {
        telegram_chunk = search_limit = sequence_limit = seed = 0;
        topk = 1;
        temperature = punish_value = punish_scale = topp = 1;
        max_response_time = 0;
        end_str.clear();
        end_id.clear();
    }
    void set_telegram_chunk(int chunk) { telegram_chunk = chunk; }
    int get_telegram_chunk() { return telegram_chunk; }
    void set_search_limit(int limit) { search_limit = limit; }
    int get_search_limit() { return search_limit; }
    void set_sequence_limit(int limit) { sequence_limit = limit; }
    int get_sequence_limit() { return sequence_limit; }
    void set_temperature(float temp) { temperature = temp; }
    float get_temperature() { return temperature; }
    void set_topk(int k) { topk = k; }
    int get_topk() { return topk; }
    void set_seed(int s) { seed = s; }
    int get_seed() { return seed; }
    void set_punish_value(float value) { punish_value = value; }
    float get_punish_value() { return punish_value; }
    void set_punish_scale(float scale) { punish_scale = scale; }
    float get_punish_scale() { return punish_scale; }
    void set_topp(float p) { topp = p; }
    float get_topp() { return topp; }
    TalkerStatus add_patch_res(const char* res_path) { return readable(res_path); }
    float get_max_response_time() { return max_response_time; }
    void set_max_response_time(float second) { max_response_time = second; }
    void set_end_id(int* ids, int len) { end_id.assign(ids, ids + std::max(len, 0)); }
    void set_end_str(const char* s) { end_str = s ? s : ""; }

private:
    Engine* engine;
    bool started = false, talked = false;
    std::string reply, end_str;
    std::vector<int> end_id;
    int prefix = 0, prompt_tokens = 0, chunks = 0;
    size_t handed = 0, sent = 0;
    OutputStatus output_status = NoStatus;
    int telegram_chunk, search_limit, sequence_limit, topk, seed;
    float temperature, punish_value, punish_scale, topp, max_response_time;

    TalkerStatus result(char* out, int64_t len, int is_cumu, const char* suffix) {
        if (!talked) return TalkerStatus::ChatNotHappen;
        TalkerStatus s = copy_out(out, len, reply.substr(is_cumu ? 0 : handed) + suffix);
        if (s.IsOk()) handed = reply.size();
        return s;
    }

    TalkerStatus telegram(char* out, int64_t len, ChatResult& r, int mode, bool json) {
        if (!talked) return TalkerStatus::ChatNotHappen;
        size_t n = std::min(reply.size() - sent, telegram_chunk > 0 ? (size_t)telegram_chunk : reply.size());
        ResultStatus status = sent + n < reply.size() ? Continue : Finish;
        std::string text = mode ? reply.substr(0, sent + n) : reply.substr(sent, n);
        if (json) {
            std::string escaped;
            for (char c : text) {
                if (c == '"' || c == '\\') escaped += '\\';
                escaped += c;
            }
            text = "{\"rlt_id\":" + std::to_string(chunks) + ",\"status\":" + std::to_string(status)
                    + ",\"text\":\"" + escaped + "\"}";
        }
        TalkerStatus s = copy_out(out, len, text);
        if (!s.IsOk()) return s;
        sent += n;
        r.rlt_id = chunks++;
        r.prompt_tokens = prompt_tokens;
        r.result_tokens = (int)sent;
        r.prefix_result_tokens = prefix;
        r.status = status;
        r.output_status = output_status;
        return s;
    }
};

tChatInst* Engine::create_inst() { return new ChatInst(this); }

} // namespace talker

talker::tInterface* TalkerInitialize(const char*) {
    return new talker::Engine();
}
