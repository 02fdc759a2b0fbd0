[playlist]
NumberOfEntries=1
File1={{BASE}}/radio/live.mp3
Title1=Test Radio
Length1=-1
Version=2
