/*
 * Stand-in for VoAACEncoder (com.sinaapp.bashell), a native AAC encoder (JNI) that no served
 * package replaces. Plain Java, no native library: it writes a well-formed AAC-LC stream of the
 * right length but carries no sound. Every 1024 PCM samples (16-bit, per channel) given to Enc
 * become one silent AAC frame (an element with no scale-factor bands), with an ADTS header when
 * Init was asked for one. Enc never returns null; it returns an empty array while a frame is
 * still filling.
 */
package com.sinaapp.bashell;

import java.io.ByteArrayOutputStream;

public class VoAACEncoder {

	private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000,
			24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	private static final int FRAME_SAMPLES = 1024;

	private int sampleRateIndex = 11;
	private int channels = 1;
	private boolean adts = true;
	/** PCM bytes received and not yet turned into a frame. */
	private long pendingBytes;

	/** Returns 0. bitRate is not used: silent frames have no bit rate to choose. */
	public int Init(int sampleRate, int bitRate, short channels, short adtsUsed) {
		sampleRateIndex = 11;
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (SAMPLE_RATES[i] == sampleRate) {
				sampleRateIndex = i;
			}
		}
		this.channels = channels == 2 ? 2 : 1;
		this.adts = adtsUsed != 0;
		pendingBytes = 0;
		return 0;
	}

	/** The frames completed by pcm (16-bit little-endian samples). */
	public byte[] Enc(byte[] pcm) {
		// Only pcm.length counts here, and the samples are never read, so every frame is the same
		// silent frame. The native encoder turns the samples into sound.
		pendingBytes += pcm.length;
		int frameBytes = FRAME_SAMPLES * 2 * channels;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] frame = frame();
		while (pendingBytes >= frameBytes) {
			out.write(frame, 0, frame.length);
			pendingBytes -= frameBytes;
		}
		return out.toByteArray();
	}

	/** Returns 0; a partial frame left over is dropped. */
	public int Uninit() {
		pendingBytes = 0;
		return 0;
	}

	/** One silent frame: ADTS header (when used) and raw_data_block. */
	private byte[] frame() {
		Bits block = new Bits();
		if (channels == 2) {
			block.put(1, 3); // ID_CPE
			block.put(0, 4); // element_instance_tag
			block.put(0, 1); // common_window
			silentChannel(block);
			silentChannel(block);
		} else {
			block.put(0, 3); // ID_SCE
			block.put(0, 4); // element_instance_tag
			silentChannel(block);
		}
		block.put(7, 3); // ID_END
		byte[] raw = block.toBytes();
		if (!adts) {
			return raw;
		}
		Bits header = new Bits();
		header.put(0xFFF, 12); // syncword
		header.put(0, 1); // MPEG-4
		header.put(0, 2); // layer
		header.put(1, 1); // protection_absent: no CRC
		header.put(1, 2); // profile: AAC LC
		header.put(sampleRateIndex, 4);
		header.put(0, 1); // private_bit
		header.put(channels, 3); // channel_configuration
		header.put(0, 4); // original, home, copyright bits
		header.put(7 + raw.length, 13); // frame_length with header
		header.put(0x7FF, 11); // buffer fullness: variable rate
		header.put(0, 2); // one raw_data_block
		byte[] head = header.toBytes();
		byte[] frame = new byte[head.length + raw.length];
		System.arraycopy(head, 0, frame, 0, head.length);
		System.arraycopy(raw, 0, frame, head.length, raw.length);
		return frame;
	}

	/** individual_channel_stream of a long window with max_sfb 0, so no spectral data. */
	private static void silentChannel(Bits bits) {
		bits.put(100, 8); // global_gain
		bits.put(0, 1); // ics_reserved_bit
		bits.put(0, 2); // window_sequence: ONLY_LONG
		bits.put(0, 1); // window_shape
		bits.put(0, 6); // max_sfb
		bits.put(0, 1); // predictor_data_present
		bits.put(0, 1); // pulse_data_present
		bits.put(0, 1); // tns_data_present
		bits.put(0, 1); // gain_control_data_present
	}

	/** Writes values most significant bit first; toBytes pads the last byte with zeros. */
	private static class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current;
		private int used;

		void put(int value, int count) {
			for (int i = count - 1; i >= 0; i--) {
				current = (current << 1) | ((value >> i) & 1);
				if (++used == 8) {
					out.write(current);
					current = 0;
					used = 0;
				}
			}
		}

		byte[] toBytes() {
			if (used > 0) {
				out.write(current << (8 - used));
				current = 0;
				used = 0;
			}
			return out.toByteArray();
		}
	}
}
