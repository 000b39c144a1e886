package org.galteza.util;

/**
 * Utility methods for numeric matrices. Row and column indexes are
 * zero-based.
 */
public class Matrix {

    private int rows, cols;
    private double[][] data;

    /**
     * Create a new empty matrix
     */
    public Matrix(int rows, int cols) {
        this.rows = rows; this.cols = cols;
        data = new double[rows][cols];
    }
	
    /**
     * Create a matrix from the specified affine transform
     */
    public Matrix(double a, double b, double c, double d, double e, double f) {
        // The six values fill the first two rows column by column, giving [a c e; b d f; 0 0 1].
        this(3,3);
        set(0,0,a);
        set(0,1,c);
        set(0,2,e);
        set(1,0,b);
        set(1,1,d);
        set(1,2,f);
        set(2,2,1);
    }
	
	/** 
	 * Returns the values of the matrix as an affine transform,
	 * a 6-element double array describing the first 2 rows
	 */
	public double[] getAsAffineTransform() {
		// Reads the layout used by the affine constructor. The translation comes from the last
		// column.
		return new double[] {
			get(0,0), get(1,0),
			get(0,1), get(1,1),
			get(0,cols-1), get(1,cols-1)
		};
	}

    /** 
     * Create a new matrix from a double array, taking ownership of that
     * array (don't modify it directly after calling)
     */
    public Matrix(double[][] data) {
        // Needs at least one row; the column count is taken from the first row.
        this.rows = data.length;
        this.cols = data[0].length;
        this.data = data;
    }
	
    /** 
     * Create a new matrix from a float array.
     */
    public Matrix(float[][] data) {
        this.rows = data.length;
        this.cols = data[0].length;
        this.data = new double[rows][cols];
		for (int x=0;x<cols;x++) {
			for (int y=0;y<rows;y++) {
				this.data[y][x] = data[y][x];
			}
		}
    }

    /** 
     * Create a new matrix from a one-dimensional double array.
     */
    public Matrix(double[] data, int cols) {
		// Values are read row by row. Example: 6 values with cols 3 make a 2x3 matrix. A cols of 0
		// fails on the division.
		int rows = data.length / cols;
		if (rows * cols != data.length) throw new IllegalArgumentException("Not evenly divisible by cols");
        this.rows = rows;
        this.cols = cols;
        this.data = new double[rows][cols];
		for (int offset=0;offset<data.length;offset++) {
			set(offset / cols, offset % cols, data[offset]);
		}
    }

    /** 
     * Create a new matrix from a one-dimensional float array
     */
    public Matrix(float[] data, int cols) {
		int rows = data.length / cols;
		if (rows * cols != data.length) throw new IllegalArgumentException("Not evenly divisible by cols");
        this.rows = rows;
        this.cols = cols;
        this.data = new double[rows][cols];
		for (int offset=0;offset<data.length;offset++) {
			set(offset / cols, offset % cols, data[offset]);
		}
    }

    /**
     * Create a matrix from an existing one
     */
    public Matrix(Matrix m2) {
        this.cols = m2.cols;
        this.rows = m2.rows;
        this.data = new double[rows][cols];
        for (int c=0;c<cols;c++) {
            for (int r=0;r<rows;r++) {
                set(r, c, m2.get(r, c));
            }
        }
    }     

    /**
     * Returns all elements of the matrix as a one dimensional array.
     */
    public double[] getAsArray() {
		double[] d = new double[rows*cols];
		for (int i=0;i<d.length;i++) {
			d[i] = get(i / cols, i % cols);
		}
		return d;
    }

    /**
     * Set one element of the matrix
     */
    public void set(int row, int col, double value) {
        if (row >= rows || col >= cols || row < 0 || col < 0) {
            throw new ArrayIndexOutOfBoundsException("Trying to set element y="+row+",x="+col+" in "+rows+"x"+cols+" matrix");
        }
        data[row][col] = value;
    }

    /**
     * Get one element of the matrix
     */
    public double get(int row, int col) {
        if (row >= rows || col >= cols || row < 0 || col < 0) {
            throw new ArrayIndexOutOfBoundsException("Trying to get element y="+row+",x="+col+" in "+rows+"x"+cols+" matrix");
        }
        return data[row][col];
    }

    /**
     * Print the matrix in a nice human-readable form
     */
    public String toString() {
        String str = "";
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                str += ""+get(row,col)+"  ";
            }
            str += "\n";
        }
        return str;
    }

    /**
     * Returns the number of rows (length in the Y direction) of the matrix
     */
    public int getRows() {
        return rows;
    }

    /**
     * Returns the number of columns (length in X direction) of the matrix
     */
    public int getCols() {
        return cols;
    }

    /**
     * Create a identity matrix (zeros everywhere except 1 on the diagonal)
     */
    public static Matrix identity(int size) {
        Matrix m = new Matrix(size, size);
        for (int x=0; x<size; x++) {
            m.set(x,x,1);
        }
        return m;
    }

    /**
     * Simply exchange 2 rows in a matrix's data
     */
    public Matrix exchangeRows(int r1, int r2) {
        // Reads from this while writing to the copy, so the second set still sees the original row
        // r1.
        Matrix m = new Matrix(this);
        for (int col=0; col<cols; col++) {
            m.set(r1, col, get(r2, col));
            m.set(r2, col, get(r1, col));
        }
        return m;
    }

    /**
     * Delete a row, and return the new matrix
     */
    public Matrix deleteRow(int targetRow) {
        Matrix m = new Matrix(rows-1, cols);
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                if (row < targetRow) {
                    m.set(row,col, get(row,col));
                }
                else if (row > targetRow) {
                    m.set(row-1,col, get(row,col));
                }
            }
        }
        return m;
    }
    
    /**
     * Delete a column, and return the new matrix
     */
    public Matrix deleteColumn(int targetCol) {
        Matrix m = new Matrix(rows, cols-1);
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                if (col < targetCol) {
                    m.set(row,col, get(row,col));
                }
                else if (col > targetCol) {
                    m.set(row,col-1, get(row,col));
                }
            }
        }
        return m;
    }

    /**
     * Add 2 matrices together and return the result
     */
    public Matrix add(Matrix m2) {
        if (cols != m2.cols || rows != m2.rows) {
            throw new IllegalArgumentException("Cannot add "+rows+"x"+cols+" matrix by "+m2.rows+"x"+m2.cols);
        }
        Matrix m = new Matrix(rows, cols);
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                m.set(row, col, get(row,col)+m2.get(row,col));
            }
        }
        
        return m;
    }
    
    /**
     * Multiply all elements of this matrix by <code>i</code> and return the result
     */
    public Matrix mul(double i) {        
        Matrix m = new Matrix(rows, cols);
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                m.set(row, col, get(row,col)*i);
            }
        }
        
        return m;
    }

    /**
     * Raise all elements of this matrix to the power of <code>i</code>.
     */
    public Matrix pow(double i) {        
        Matrix m = new Matrix(rows, cols);
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                m.set(row, col, Math.pow(get(row,col), i));
            }
        }
        
        return m;
    }

    /**
     * Multiply a matrix by an other and return the result. Don't mix this up
     * with the dot product!
     */
    public Matrix mul(Matrix m2) {
        // An r x n matrix times an n x c matrix gives r x c. Example: 2x3 times 3x4 gives 2x4.
        if (cols != m2.rows) {
            throw new IllegalArgumentException("Cannot multiply "+rows+"x"+cols+" matrix by "+m2.rows+"x"+m2.cols);
        }
        Matrix m = new Matrix(rows, m2.cols);
        for (int row=0; row<rows; row++) {
            for (int col=0; col<m2.cols; col++) {
                double val = 0;
                for (int x = 0; x<cols; x++) {
                    val += get(row,x)*m2.get(x,col);
                }
                m.set(row,col,val);
            }
        }
        return m;
    }
	
	/**
	 * Fails with an ArithmeticException when m2 has no inverse.
	 */
	public Matrix div(Matrix m2) {
		return mul(m2.inverse());
	}
	
    /**
     * Calculate the determinant of this matrix - only works on an NxN matrix
     */
    public double determinant() {
        if (rows != cols) throw new IllegalStateException("Can only find determinant of NxN matrix");
        // Cofactor expansion down column 0. The cost grows factorially with size.
        if (rows == 1) return get(0,0);
        double det = 0;
        for (int k=0;k<rows;k++) {
            // Drops column 0 and then row k to get the minor for element (k, 0).
            Matrix m = subMatrix(0, 1, rows, cols-1).deleteRow(k);
            // Signs alternate +, -, +, ... down the column.
            det += Math.pow(-1, k)*get(k,0)*m.determinant();
        }
        return det;
    }

    public Matrix getRREF() {

        Matrix m = new Matrix(this);
        for (int row = 0; row < rows; row++) {
            
            boolean numIsZero = true;
            // A row counts as zero only if every column is zero.
            for (int x = 0; x < cols && numIsZero; x++) {
                if (m.get(row,x) != 0) {
                    numIsZero = false;
                }
            }
            if (numIsZero) {
                // swap 2 rows
                if (row < rows - 1) {
                    // Only the next row is tried as a replacement.
                    m = m.exchangeRows(row,row+1);
                    for (int x=0;x<cols && numIsZero;x++) {
                        if (m.get(row,x) != 0) {
                            numIsZero = false;
                        }
                    }
                }
                // Stops at a row that is still all zero.
                if (numIsZero) break;
            }
            
            // bring up the row whose leading nonzero element comes first, and divide it by that
            // element to normalize
            int lead = cols, leadrow = row;
            for (int r=row; r<rows; r++) {
                for (int x=0; x<lead; x++) {
                    if (m.get(r,x) != 0) {
                        lead = x;
                        leadrow = r;
                    }
                }
            }
            m = m.exchangeRows(row, leadrow);
            double val = m.get(row,lead);
            for (int x=0; x<cols; x++) {
                m.set(row, x, m.get(row, x)/val);
            }
            
            // subtract row from each of the other rows
            for (int rownum=0; rownum < rows; rownum++) {
                if (rownum == row) continue;
                
                double val2 = m.get(rownum, lead);
                for (int col=0; col < cols; col++) {
                    m.set(rownum, col, m.get(rownum,col)-m.get(row,col)*val2);
                }
            }
            
        }
        
        m.clean();
        return m;
        
    }
    
	public void clean() {
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                double d = get(row,col);
                // Treats values below 1e-10 in magnitude as zero. NaN is the only value where d !=
                // d, so NaN becomes zero too.
                if (d == 0 || Math.abs(d) < 1e-10 || d != d) d = 0;
                set(row,col,d);
            }
        }
	}
    
    /** 
     * Append another matrix to the right of this one. Can be used to augment a square
     * matrix by the identity matrix.
     */
    public Matrix appendHorizontal(Matrix m2) {
        if (m2.rows != rows) {
            throw new IllegalArgumentException("Can't append a "+m2.rows+"-row matrix to a "+rows+"-row matrix");
        }
        Matrix m = new Matrix(rows, cols+m2.cols);
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                m.set(row, col, get(row,col));
            }
            for (int col=0; col<m2.cols; col++) {
                m.set(row, cols+col, m2.get(row,col));
            }
        }
        return m;
    }

    /** 
     * Append another matrix below this one.
     */
    public Matrix appendVertical(Matrix m2) {
        if (m2.cols != cols) {
            throw new IllegalArgumentException("Can't append a "+m2.cols+"-column matrix to a "+cols+"-column matrix");
        }
        Matrix m = new Matrix(rows+m2.rows, cols);
        for (int col=0; col<cols; col++) {
            for (int row=0; row<rows; row++) {
                m.set(row, col, get(row,col));
            }
            for (int row=0; row<m2.rows; row++) {
                m.set(rows + row, col, m2.get(row, col));
            }
        }
        return m;
    }
    
    /**
     * Returns a rectangular subset of this matrix
     */
    public Matrix subMatrix(int r, int c, int rcount, int ccount) {
        Matrix m = new Matrix(rcount, ccount);
        for (int col=c; col< c+ccount; col++) {
            for (int row=r; row< r+rcount; row++) {
                m.set(row-r, col-c, get(row,col));
            }
        }
        return m;
    }
    
    /**
     * Return the inverse of this matrix, as long as it is square and has an inverse.
     * If the matrix doesn't have an inverse an ArithmeticException will be thrown,
     * if it's not square an exception will be thrown.
     */
    public Matrix inverse() throws ArithmeticException {

        // Augments the matrix with the identity. Elimination turns the left block into the
        // identity and the right block into the inverse.
        Matrix m = appendHorizontal(identity(Math.min(cols, rows)));

        for (int k=0; k<Math.min(rows, cols); k++) {
            int j = k;
            // Swaps rows until column k has a nonzero value on the diagonal or the last row is
            // reached.
            while (j < rows-1 && m.get(k,k) == 0) {
                j++;
                m = m.exchangeRows(k,j);
            }
            if (m.get(k,k) == 0) {
                throw new ArithmeticException("No inverse for this matrix");
            }
            m = m.pivot(k,k);
        }
        // cols is this matrix's width, so this cuts out the right-hand block of the augmented
        // matrix.
        m = m.subMatrix(0, cols, rows, cols);
        
        return m;
    }
    
    /**
     * Divides row y by element (y, x) and removes column x from every other row. It reads only the
     * unmodified source, so every row uses the original pivot row.
     */
    public Matrix pivot(int y, int x) {
        Matrix m = new Matrix(this);
        for (int col=0; col<cols; col++) {
            m.set(y,col, get(y,col)/get(y,x));
        }
        
        for (int row=0; row<rows; row++) {
            double s = get(row,x)/get(y,x);
            for (int col=0; col<cols; col++) {
                if (row != y) {
                    m.set(row, col, get(row,col)-get(y,col)*s);
                }
            }
        }
        return m;
    }
    
}
