/*
 * Dense real matrix, sized as columns by rows, with every element access taking (column, row).
 * Apart from set(), each operation builds and returns a new matrix and leaves its operands
 * unchanged. inverse() performs Gauss-Jordan elimination using appendHorizontal, exchangeRows,
 * pivot and subMatrix, and div() multiplies by that inverse.
 */
package org.galteza.graph.math;

public class Matrix {

	int rows;
	int cols;
	double[][] data;

	/**
	 * Arguments are width then height; storage is data[row][col], the reverse of the (c, r) order
	 * that get and set take.
	 */
	public Matrix(int cols, int rows) {
		this.cols=cols;
		this.rows=rows;
		data=new double[rows][cols];
		for (int r=0;r<rows;r++) for (int c=0;c<cols;c++) {
			data[r][c]=0;
		}
	}

	public Matrix(Matrix m) {
		this.cols=m.cols;
		this.rows=m.rows;
		data=new double[rows][cols];
		for (int c=0;c<cols;c++) for (int r=0;r<rows;r++) {
			set(c,r,m.get(c,r));
		}
	}

	public void set(int c, int r, double d) {
		// Indices are checked explicitly so the exception message reports the (c, r) pair against
		// the cols x rows size.
		if (r<rows && c<cols && r>=0 && c>=0) {
			data[r][c]=d;
		} else {
			throw new ArrayIndexOutOfBoundsException("Trying to set element " + c + "," + r + " in " + cols + "x" + rows + " matrix");
		}
	}

	public double get(int c, int r) {
		if (r<rows && c<cols && r>=0 && c>=0) {
			return data[r][c];
		} else {
			throw new ArrayIndexOutOfBoundsException("Trying to get element " + c + "," + r + " in " + cols + "x" + rows + " matrix");
		}
	}

	public String toString() {
		String s="";
		for (int r=0;r<rows;r++) {
			for (int c=0;c<cols;c++) {
				s+=data[r][c]+"   ";
			}
			s+="\n";
		}
		return s;
	}

	/**
	 * Swaps the row arrays of a copy, so this matrix is unchanged.
	 */
	public Matrix exchangeRows(int r1, int r2) {
		Matrix m=new Matrix(this);
		double[] temp=m.data[r2];
		m.data[r2]=m.data[r1];
		m.data[r1]=temp;
		return m;
	}

	public static Matrix identity(int s) {
		Matrix m=new Matrix(s,s);
		for (int i=0;i<s;i++) m.set(i,i,1);
		return m;
	}

	public static void main(String args[]) {
		Matrix A=Matrix.identity(3);
		Matrix B=Matrix.identity(3);
		Matrix C=Matrix.identity(3);

		A.set(0,2,100);
		A.set(1,2,50);
		B.set(0,0,0.48);
		B.set(1,1,0.88);
		C.set(0,2,-100);
		C.set(1,2,-50);
		Matrix D=A.mul(B);
		System.err.println(D);
	}

	public Matrix add(Matrix m) {
		if (cols != m.cols || rows != m.rows) {
			throw new IllegalArgumentException("Cannot add " + cols + "x" + rows + " matrix by " + m.cols + "x" + m.rows);
		}
		Matrix r=new Matrix(cols,rows);
		for (int y=0;y<rows;y++) {
			for (int x=0;x<cols;x++) {
				r.set(x,y,get(x,y)+m.get(x,y));
			}
		}
		return r;
	}

	public int getRows() { return rows; }
	public int getCols() { return cols; }

	public Matrix mul(double n) {
		Matrix r=new Matrix(cols,rows);
		for (int y=0;y<rows;y++) {
			for (int x=0;x<cols;x++) {
				r.set(x,y,get(x,y)*n);
			}
		}
		return r;
	}

	/** Multiply two matrices. In order to
	 *  work, the width of the first one (A) must
	 *  be equal to the height of the second one (B)
	 *  and the width of the resulting matrix will be
	 *  equal to the width of B, while the height
	 *  will be equal to A's.
	 */
	public Matrix mul(Matrix m) {
		if (cols != m.rows) {
			throw new IllegalArgumentException("Cannot multiply " + cols + "x" + rows + " matrix by " + m.cols + "x" + m.rows);
		}
		// The result is m.cols wide and rows tall; entry (c2, r1) is row r1 of this dotted with
		// column c2 of m. For example, a 3-column, 2-row matrix times a 2-column, 3-row matrix
		// gives a 2x2 result.
		Matrix r=new Matrix(m.cols,rows);
		for (int r1=0;r1<rows;r1++) {
			for (int c2=0;c2<m.cols;c2++) {
				double total=0;
				for (int c1=0;c1<cols;c1++) {
					total += get(c1,r1)*m.get(c2,c1);
				}
				r.set(c2,r1,total);
			}
		}
		return r;
	}

	/** Divide this matrix by another. Matrices do not have
	 *  proper division but this is a handy way of doing
	 *  A.mul(B.inverse());
	 */
	public Matrix div(Matrix m) { return mul(m.inverse()); }

	public Matrix appendHorizontal(Matrix m) {
		if (m.rows != rows) {
			throw new IllegalArgumentException("Can't append a " + m.rows
				+ "-row matrix to a " + rows + "-row matrix");
		}
		Matrix s=new Matrix(cols+m.cols,rows);
		for (int r=0;r<rows;r++) {
			for (int c=0;c<cols;c++) {
				s.set(c,r,get(c,r));
			}
			for (int c=0;c<m.cols;c++) {
				s.set(cols+c,r,m.get(c,r));
			}
		}
		return s;
	}

	public Matrix appendVertical(Matrix m) {
		if (m.cols != cols) {
			throw new IllegalArgumentException("Can't append a " + m.cols
				+ "-column matrix to a " + cols + "-column matrix");
		}
		Matrix s=new Matrix(cols,rows+m.rows);
		for (int c=0;c<cols;c++) {
			for (int r=0;r<rows;r++) {
				s.set(c,r,get(c,r));
			}
			for (int r=0;r<m.rows;r++) {
				s.set(c,rows+r,m.get(c,r));
			}
		}
		return s;
	}

	public Matrix subMatrix(int col,int row,int width,int height) {
		Matrix s=new Matrix(width,height);
		for (int c=col;c<col+width;c++) {
			for (int r=row;r<row+height;r++) {
				s.set(c-col,r-row,get(c,r));
			}
		}
		return s;
	}

	/**
	 * Appends the identity on the right and reduces each pivot to 1 with zeros elsewhere in its
	 * column; the right-hand block then holds the inverse and is cut out by subMatrix.
	 */
	public Matrix inverse() throws ArithmeticException {
		Matrix A=appendHorizontal(
			Matrix.identity(Math.min(cols,rows))
		);
		for (int i=0; i<Math.min(rows,cols); i++) {
			int j = i;
			// A zero pivot is replaced by trying each lower row in turn; if none gives a nonzero
			// value, an ArithmeticException is thrown.
			while (j<rows-1 && A.get(i,i)==0) {
				j++;
				A = A.exchangeRows(i,j);
			}
			if (A.get(i,i) == 0) {
				throw new ArithmeticException("No inverse for " +
					"this matrix");
			}
			A = A.pivot(i,i);
		}
		return A.subMatrix(cols,0,cols,rows);
	}

	// Pivot around column pc and row pr
	public Matrix pivot(int pc,int pr) {
		// Reads come from this and writes go to A, so every row is reduced using the undivided
		// pivot row; m scales it so that row r's pivot-column entry becomes zero.
		Matrix A=new Matrix(this);
		for (int c=0;c<cols;c++) {
			A.set(c,pr,get(c,pr)/get(pc,pr));
		}
		for (int r=0;r<rows;r++) {
			double m=get(pc,r)/get(pc,pr);
			for (int c2=0;c2<cols;c2++) {
				if (r != pr) {
					A.set(c2,r,get(c2,r)-get(c2,pr) * m);
				}
			}
		}
		return A;
	}
}
