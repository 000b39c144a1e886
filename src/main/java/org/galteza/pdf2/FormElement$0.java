package org.galteza.pdf2;
