// Stand-in for the matrix class of the JKalman library, which no registry serves.
// The arithmetic is JAMA's (gov.nist.math:jama, package Jama).
package jama;

public class Matrix extends Jama.Matrix {
	public Matrix(int rows, int cols) {
		super(rows, cols);
	}

	public Matrix(double[][] values) {
		super(values);
	}

	// An identity matrix of the same size.
	public Matrix identity() {
		return new Matrix(Jama.Matrix.identity(getRowDimension(), getColumnDimension()).getArray());
	}
}
