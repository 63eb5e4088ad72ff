/*
 * Holds one graphics operator and the operands read before it; getPrevOperand pops them last-first
 * and returns null once the stack is empty.
 */
package com.cylevex.reader.cpdf;

import java.util.Stack;

class GraphicsCommand
{
	private String cmd;
	private Stack<Object> operands;

	GraphicsCommand()
	{
		operands = new Stack<Object>();
	}

	String getOperation() { return cmd; }
	Object getPrevOperand()
	{ return operands.empty() ? null : operands.pop(); }

	void setOperation(String cmd) { this.cmd = cmd; }
	void addOperand(Object operand) { operands.push(operand); }
}
