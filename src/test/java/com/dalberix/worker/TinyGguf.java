/*
 * Assembles GGUF bytes in memory from four instances of this class, each a little-endian byte
 * buffer that counts its own entries in pairs: kv takes the metadata keys, info the tensor
 * descriptors and data the F32 tensor values. A last instance writes the magic, version 3, the
 * tensor count from info and the key count from kv. It then appends kv, info, zero padding to a
 * 32-byte boundary and data, so tensor offsets recorded in info are relative to the start of data.
 */
package com.dalberix.worker;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a tiny llama GGUF (F32, one layer, byte-fallback vocabulary) that llama.cpp loads and
 * whose greedy output is always the given word.
 */
final class TinyGguf {
    /**
     * Embedding width 16, feed-forward width 32 and 2 heads, giving a rope dimension of E / H = 8.
     */
    private static final int E = 16, FF = 32, H = 2;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int pairs;

    static byte[] write(String word) {
        List<String> tokens = new ArrayList<>(List.of("<unk>", "<s>", "</s>"));
        for (int b = 0; b < 256; b++) tokens.add(String.format("<0x%02X>", b));
        int bytes = tokens.size();
        for (String extra : new String[] {"\u2581" + word, "\u2581", "\u2581hello", "\u2581world"}) tokens.add(extra);
        // Tokens are the three specials, 256 byte tokens and four words, so the word token sits at
        // index 3 + 256 = 259 and the vocabulary is 263.
        int target = bytes, vocabulary = tokens.size();
        TinyGguf kv = new TinyGguf();
        kv.string("general.architecture", "llama");
        kv.u32("llama.context_length", 2048);
        kv.u32("llama.embedding_length", E);
        kv.u32("llama.block_count", 1);
        kv.u32("llama.feed_forward_length", FF);
        kv.u32("llama.attention.head_count", H);
        kv.u32("llama.attention.head_count_kv", H);
        kv.u32("llama.rope.dimension_count", E / H);
        // GGUF value type 6 is a 32-bit float, written right after the key.
        kv.key("llama.attention.layer_norm_rms_epsilon", 6); kv.f32(1e-5f);
        kv.string("tokenizer.ggml.model", "llama");
        // Type 9 is an array, followed by its element type (8 strings, 6 floats, 5 int32) and its
        // element count.
        kv.key("tokenizer.ggml.tokens", 9); kv.u32(8); kv.u64(vocabulary);
        for (String token : tokens) kv.str(token);
        kv.key("tokenizer.ggml.scores", 9); kv.u32(6); kv.u64(vocabulary);
        for (int i = 0; i < vocabulary; i++) kv.f32(-i);
        kv.key("tokenizer.ggml.token_type", 9); kv.u32(5); kv.u64(vocabulary);
        // Token types: 2 (unknown) for index 0, 3 (control) for the other two specials, 6 for the
        // byte tokens and 1 (normal) for the words.
        for (int i = 0; i < vocabulary; i++) kv.u32(i == 0 ? 2 : i < 3 ? 3 : i < bytes ? 6 : 1);
        kv.u32("tokenizer.ggml.bos_token_id", 1);
        kv.u32("tokenizer.ggml.eos_token_id", 2);
        kv.u32("tokenizer.ggml.unknown_token_id", 0);

        TinyGguf info = new TinyGguf(), data = new TinyGguf();
        // Dimensions are {E, vocabulary}, so flat index i belongs to token i / E.
        data.tensor(info, "token_embd.weight", new long[] {E, vocabulary}, i -> 1f);
        data.tensor(info, "output_norm.weight", new long[] {E}, i -> 1f);
        // Only the target token's 16 output weights are ones; with zero attention and feed-forward
        // weights the hidden state stays the normalized all-ones embedding, so each step gives the
        // target a positive logit and every other token zero.
        data.tensor(info, "output.weight", new long[] {E, vocabulary}, i -> i / E == target ? 1f : 0f);
        data.tensor(info, "blk.0.attn_norm.weight", new long[] {E}, i -> 1f);
        for (String part : new String[] {"attn_q", "attn_k", "attn_v", "attn_output"})
            data.tensor(info, "blk.0." + part + ".weight", new long[] {E, E}, i -> 0f);
        data.tensor(info, "blk.0.ffn_norm.weight", new long[] {E}, i -> 1f);
        data.tensor(info, "blk.0.ffn_gate.weight", new long[] {E, FF}, i -> 0f);
        data.tensor(info, "blk.0.ffn_up.weight", new long[] {E, FF}, i -> 0f);
        data.tensor(info, "blk.0.ffn_down.weight", new long[] {FF, E}, i -> 0f);

        TinyGguf file = new TinyGguf();
        file.out.writeBytes("GGUF".getBytes(StandardCharsets.US_ASCII));
        file.u32(3); file.u64(info.pairs); file.u64(kv.pairs);
        file.out.writeBytes(kv.out.toByteArray());
        file.out.writeBytes(info.out.toByteArray());
        // Aligns the start of the data section to 32 bytes: at 100 bytes this writes 28, at 96 it
        // writes none.
        file.out.writeBytes(new byte[(32 - file.out.size() % 32) % 32]);
        file.out.writeBytes(data.out.toByteArray());
        return file.out.toByteArray();
    }

    /**
     * Appends the descriptor to info (name, dimension count, dimensions, type 0 for F32, offset
     * within the data section) and the values to this buffer, then pads so the next tensor's
     * offset is a multiple of 32.
     */
    private void tensor(TinyGguf info, String name, long[] dims, java.util.function.IntFunction<Float> fill) {
        long count = 1;
        info.str(name); info.u32(dims.length);
        for (long dim : dims) { info.u64(dim); count *= dim; }
        info.u32(0); info.u64(out.size()); info.pairs++;
        for (int i = 0; i < count; i++) f32(fill.apply(i));
        out.writeBytes(new byte[(32 - out.size() % 32) % 32]);
    }

    /**
     * Every key counts toward pairs, whatever value follows it.
     */
    private void key(String name, int type) { str(name); u32(type); pairs++; }
    private void string(String name, String value) { key(name, 8); str(value); }
    private void u32(String name, int value) { key(name, 4); u32(value); }
    /**
     * Strings are a u64 byte length followed by the UTF-8 bytes.
     */
    private void str(String value) { byte[] raw = value.getBytes(StandardCharsets.UTF_8); u64(raw.length); out.writeBytes(raw); }
    private void u32(int value) { out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()); }
    private void u64(long value) { out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()); }
    private void f32(float value) { out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array()); }
}
