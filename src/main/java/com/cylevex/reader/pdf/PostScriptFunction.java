/*
 * Compiles a type 4 function's PostScript text into int opcodes and runs them on a fresh stack at
 * each call. parse() reads the stream text, checks the leading '{' and hands the body to
 * parseCode(). parseCode() turns tokens into opcodes through emit(), and turns if and ifelse into
 * jumps. transform() clamps the inputs, runs exec() and takes its outputs from the top of the
 * stack. A malformed program is turned down at parse time; a stack fault at run time is caught.
 */
package com.cylevex.reader.pdf;

/**
 * Function type 4: a program in the PostScript calculator language, compiled once into a flat list
 * of operations ({...} if and {...} {...} ifelse become jumps) and run on a stack of up to 100
 * values per call. The inputs are pushed (clipped to /Domain) and the top n values are the outputs,
 * clipped to /Range.
 */
class PostScriptFunction extends Function {

	/**
	 * Must stay sorted, because parseCode() finds names by binary search. A name's index is its
	 * case number in exec(), so adding a name shifts every code after it.
	 */
	private static final String[] opNames = {
		"abs", "add", "and", "atan", "bitshift", "ceiling", "copy", "cos", "cvi", "cvr", "div", "dup",
		"eq", "exch", "exp", "false", "floor", "ge", "gt", "idiv", "index", "le", "ln", "log", "lt",
		"mod", "mul", "ne", "neg", "not", "or", "pop", "roll", "round", "sin", "sqrt", "sub", "true",
		"truncate", "xor"
	};
	// operations past the named ones
	private static final int opPush = 100, opJumpIfFalse = 101, opJump = 102;
	// value types on the stack
	private static final int tReal = 0, tInt = 1, tBool = 2;
	/**
	 * A push past 100 entries throws IndexOutOfBoundsException, which transform() reports as a
	 * stack error.
	 */
	private static final int stackSize = 100;

	private int[] code = new int[16];	// an operation; opPush is followed by its type, jumps by their target
	/**
	 * Grows with code in emit(), so the index of any opPush is always a valid index here.
	 */
	private double[] consts = new double[16];	// the value pushed by an opPush at the same index
	private int codeLen;

	/*
	 * Only a stream holds a program; one that does not start with '{' or does not close is an
	 * error, and so is an unknown operator.
	 */
	static PostScriptFunction parse(Object funcObj, PDFDict dict) {
		PostScriptFunction func = new PostScriptFunction();
		// init() reads /Domain and /Range; this method also needs /Range, since transform() clamps
		// to it and falls back to its minima.
		if (!func.init(dict)) {
			return null;
		}
		if (!func.hasRange) {
			PDFError.error(-1, "Type 4 function is missing range");
			return null;
		}
		if (!(funcObj instanceof PDFStream)) {
			PDFError.error(-1, "Type 4 function isn't a stream");
			return null;
		}
		PDFStream str = (PDFStream)funcObj;
		StringBuilder text = new StringBuilder();
		// Each byte becomes one char of the program text.
		str.reset();
		int c;
		while ((c = str.getChar()) != -1) {
			text.append((char)c);
		}
		str.close();
		int[] pos = new int[1];
		// After the '}' that closes the outer procedure, the rest of the text is ignored.
		if (!"{".equals(getToken(text, pos)) || !func.parseCode(text, pos)) {
			PDFError.error(-1, "Bad PostScript function");
			return null;
		}
		return func;
	}

	/*
	 * The next token: a brace, or a run of other characters up to white space, a brace or a
	 * comment. null at the end.
	 */
	private static String getToken(CharSequence s, int[] pos) {
		int i = pos[0];
		int len = s.length();
		for (;;) {
			// Every char up to and including the space counts as white space, control chars among
			// them.
			while (i < len && s.charAt(i) <= ' ') {
				++i;
			}
			// A % comment runs to the end of the line, and the loop then skips any white space
			// that follows.
			if (i < len && s.charAt(i) == '%') {
				while (i < len && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
					++i;
				}
			} else {
				break;
			}
		}
		if (i >= len) {
			pos[0] = i;
			return null;
		}
		int start = i;
		char ch = s.charAt(i++);
		// Braces are always one-char tokens; for example, "1 2 add}" gives "1", "2", "add" and
		// "}".
		if (ch != '{' && ch != '}') {
			while (i < len && s.charAt(i) > ' ' && "{}%".indexOf(s.charAt(i)) < 0) {
				++i;
			}
		}
		pos[0] = i;
		return s.subSequence(start, i).toString();
	}

	/*
	 * Compiles the body of a procedure whose '{' has been read, up to and including its '}'.
	 */
	private boolean parseCode(CharSequence s, int[] pos) {
		String tok;
		while ((tok = getToken(s, pos)) != null) {
			if (tok.equals("}")) {
				return true;
			}
			if (tok.equals("{")) {
				// Layout for "{1} if": [opJumpIfFalse, 4, opPush, tInt]; for "{1} {2} ifelse", a
				// jump follows the first procedure: [opJumpIfFalse, 6, opPush, tInt, opJump, 8,
				// opPush, tInt].
				int jumpIfFalse = emit(opJumpIfFalse);
				emit(0);
				if (!parseCode(s, pos)) {
					return false;
				}
				int save = pos[0];
				tok = getToken(s, pos);
				if ("{".equals(tok)) {
					int jump = emit(opJump);
					emit(0);
					// When the condition is false, control goes to the start of the second
					// procedure.
					code[jumpIfFalse + 1] = codeLen;
					if (!parseCode(s, pos) || !"ifelse".equals(getToken(s, pos))) {
						return false;
					}
					code[jump + 1] = codeLen;
				} else if ("if".equals(tok)) {
					code[jumpIfFalse + 1] = codeLen;
				} else {
					// A procedure not followed by if or ifelse makes the whole program fail.
					pos[0] = save;
					return false;
				}
			} else if (Character.isDigit(tok.charAt(0)) || "+-.".indexOf(tok.charAt(0)) >= 0) {
				double val;
				try {
					val = Double.parseDouble(tok);
				} catch (NumberFormatException e) {
					return false;
				}
				// The value is stored at the index of the opPush. The type word after it is tInt
				// only for an integral value written with no '.', 'e' or 'E': "3" is an int, and
				// "3.0" and "1e2" are reals.
				consts[emit(opPush)] = val;
				emit(val == (int)val && tok.indexOf('.') < 0 && tok.indexOf('e') < 0 && tok.indexOf('E') < 0 ? tInt : tReal);
			} else {
				// Any word not in opNames fails, and so does a stray "if" or "ifelse".
				int op = java.util.Arrays.binarySearch(opNames, tok);
				if (op < 0) {
					return false;
				}
				emit(op);
			}
		}
		// The text ended before the closing '}'.
		return false;
	}

	private int emit(int op) {
		if (codeLen == code.length) {
			// Both arrays double together; codeLen is at least 16 here, so the new size is never
			// 0.
			code = java.util.Arrays.copyOf(code, 2 * codeLen);
			consts = java.util.Arrays.copyOf(consts, 2 * codeLen);
		}
		code[codeLen] = op;
		return codeLen++;
	}

	int getType() { return 4; }

	void transform(double[] in, double[] out) {
		// The stack is new for each call, so no state carries from one call to the next.
		double[] val = new double[stackSize];
		int[] type = new int[stackSize];
		int sp = 0;
		for (int i = 0; i < m; ++i) {
			// Each input is clamped to its domain; for example, 1.5 with domain [0, 1] becomes 1.
			val[sp] = Math.max(domain[i][0], Math.min(domain[i][1], in[i]));
			type[sp++] = tReal;
		}
		try {
			sp = exec(val, type, sp);
		} catch (IndexOutOfBoundsException e) {
			// stack under- or overflow: the program is bad, so the outputs are the range minima
			PDFError.error(-1, "Stack error in PostScript function");
			sp = 0;
		}
		for (int i = 0; i < n; ++i) {
			// If fewer than n values are left, the missing outputs take the range minima. For
			// example, with n = 2 and one value left, out[0] is range[0][0] and out[1] is that
			// value.
			double x = sp - n + i >= 0 ? val[sp - n + i] : range[i][0];
			out[i] = Math.max(range[i][0], Math.min(range[i][1], x));
		}
	}

	/*
	 * Runs the program on val/type (sp entries deep) and returns the new depth. Ints are kept as
	 * exact doubles, booleans as 1 and 0.
	 */
	private int exec(double[] val, int[] type, int sp) {
		int pc = 0;
		while (pc < codeLen) {
			int op = code[pc++];
			double a, b;
			int t, k, j;
			switch (op) {
			case opPush:
				// pc has already moved past the opPush, so pc - 1 is its index in consts.
				val[sp] = consts[pc - 1];
				type[sp++] = code[pc++];
				break;
			case opJumpIfFalse:
				// Pops the condition: a nonzero value skips the target word, and zero jumps to it.
				pc = val[--sp] != 0 ? pc + 1 : code[pc];
				break;
			case opJump:
				pc = code[pc];
				break;
			case 0: // abs
				val[sp - 1] = Math.abs(val[sp - 1]);
				break;
			case 1: // add
			case 26: // mul
			case 36: // sub
				b = val[--sp];
				a = val[sp - 1];
				a = op == 1 ? a + b : op == 26 ? a * b : a - b;
				// Stays an int only when both operands are ints and the result fits an int;
				// 2147483647 1 add gives a real.
				t = type[sp - 1] == tInt && type[sp] == tInt && a == (int)a ? tInt : tReal;
				val[sp - 1] = a;
				type[sp - 1] = t;
				break;
			case 2: // and
			case 30: // or
			case 39: // xor
				// Works on the truncated ints, and the result keeps the lower operand's type, so
				// true false and leaves a boolean 0.
				j = (int)val[--sp];
				k = (int)val[sp - 1];
				val[sp - 1] = op == 2 ? k & j : op == 30 ? k | j : k ^ j;
				break;
			case 3: // atan: num den -> degrees 0..360
				b = val[--sp];
				// Example: 0 -1 atan gives 180; -1 0 atan gives -90, which is returned as 270.
				a = Math.toDegrees(Math.atan2(val[sp - 1], b));
				val[sp - 1] = a < 0 ? a + 360 : a;
				type[sp - 1] = tReal;
				break;
			case 4: // bitshift
				j = (int)val[--sp];
				k = (int)val[sp - 1];
				// A negative count shifts right with sign: 8 -2 bitshift gives 2.
				val[sp - 1] = j >= 0 ? k << j : k >> -j;
				break;
			case 5: // ceiling
				val[sp - 1] = Math.ceil(val[sp - 1]);
				break;
			case 6: // copy
				k = (int)val[--sp];
				// "1 2 2 copy" gives 1 2 1 2. A negative count throws IndexOutOfBoundsException,
				// which transform() treats as a stack error.
				System.arraycopy(val, sp - k, val, sp, k);
				System.arraycopy(type, sp - k, type, sp, k);
				sp += k;
				break;
			case 7: // cos
				val[sp - 1] = Math.cos(Math.toRadians(val[sp - 1]));
				type[sp - 1] = tReal;
				break;
			case 8: // cvi
				// The cast truncates toward zero: -2.7 gives -2.
				val[sp - 1] = (int)val[sp - 1];
				type[sp - 1] = tInt;
				break;
			case 9: // cvr
				type[sp - 1] = tReal;
				break;
			case 10: // div
				b = val[--sp];
				// Always a real; dividing by zero gives an infinite or NaN double, not an error.
				val[sp - 1] = val[sp - 1] / b;
				type[sp - 1] = tReal;
				break;
			case 11: // dup
				val[sp] = val[sp - 1];
				type[sp] = type[sp - 1];
				++sp;
				break;
			case 12: // eq
			case 17: // ge
			case 18: // gt
			case 21: // le
			case 24: // lt
			case 27: // ne
				b = val[--sp];
				a = val[sp - 1];
				val[sp - 1] = (op == 12 ? a == b : op == 17 ? a >= b : op == 18 ? a > b
						: op == 21 ? a <= b : op == 24 ? a < b : a != b) ? 1 : 0;
				type[sp - 1] = tBool;
				break;
			case 13: // exch
				a = val[sp - 1];
				val[sp - 1] = val[sp - 2];
				val[sp - 2] = a;
				t = type[sp - 1];
				type[sp - 1] = type[sp - 2];
				type[sp - 2] = t;
				break;
			case 14: // exp
				b = val[--sp];
				val[sp - 1] = Math.pow(val[sp - 1], b);
				type[sp - 1] = tReal;
				break;
			case 15: // false
			case 37: // true
				val[sp] = op == 37 ? 1 : 0;
				type[sp++] = tBool;
				break;
			case 16: // floor
				val[sp - 1] = Math.floor(val[sp - 1]);
				break;
			case 19: // idiv
			case 25: // mod
				j = (int)val[--sp];
				k = (int)val[sp - 1];
				// A zero divisor gives 0. Otherwise Java truncation holds: -7 2 idiv gives -3, and
				// -7 2 mod gives -1.
				val[sp - 1] = j == 0 ? 0 : op == 19 ? k / j : k % j;
				type[sp - 1] = tInt;
				break;
			case 20: // index
				k = (int)val[sp - 1];
				// "a b c 1 index" gives a b c b: with sp = 4 and k = 1, the value read is val[1].
				val[sp - 1] = val[sp - 2 - k];
				type[sp - 1] = type[sp - 2 - k];
				break;
			case 22: // ln
			case 23: // log
				val[sp - 1] = op == 22 ? Math.log(val[sp - 1]) : Math.log10(val[sp - 1]);
				type[sp - 1] = tReal;
				break;
			case 28: // neg
				val[sp - 1] = -val[sp - 1];
				break;
			case 29: // not
				// Booleans flip between 1 and 0; ints are complemented bitwise, so 5 not gives -6.
				val[sp - 1] = type[sp - 1] == tBool ? 1 - val[sp - 1] : ~(int)val[sp - 1];
				break;
			case 31: // pop
				--sp;
				break;
			case 32: // roll: n j roll rotates the top n entries j places up
				j = (int)val[--sp];
				k = (int)val[--sp];
				if (k > 0) {
					// Normalizes j into 0..k-1, so -1 with k = 3 becomes 2. "a b c 3 1 roll" gives
					// c a b.
					j = ((j % k) + k) % k;
					double[] v = new double[k];
					int[] ty = new int[k];
					for (int i = 0; i < k; ++i) {
						v[(i + j) % k] = val[sp - k + i];
						ty[(i + j) % k] = type[sp - k + i];
					}
					System.arraycopy(v, 0, val, sp - k, k);
					System.arraycopy(ty, 0, type, sp - k, k);
				}
				break;
			case 33: // round: halves go up
				// -2.5 gives -2 and 2.5 gives 3.
				val[sp - 1] = Math.floor(val[sp - 1] + 0.5);
				break;
			case 34: // sin
				val[sp - 1] = Math.sin(Math.toRadians(val[sp - 1]));
				type[sp - 1] = tReal;
				break;
			case 35: // sqrt
				val[sp - 1] = Math.sqrt(val[sp - 1]);
				type[sp - 1] = tReal;
				break;
			case 38: // truncate
				a = val[sp - 1];
				// Rounds toward zero, so -2.7 gives -2; the type is unchanged.
				val[sp - 1] = a < 0 ? Math.ceil(a) : Math.floor(a);
				break;
			}
		}
		return sp;
	}

	public Object clone() {
		PostScriptFunction newObj = new PostScriptFunction();
		super.clone(newObj);
		// The program arrays are copied, so the clone does not share them; super.clone copies the
		// base fields.
		newObj.code = code.clone();
		newObj.consts = consts.clone();
		newObj.codeLen = codeLen;
		return newObj;
	}
}
